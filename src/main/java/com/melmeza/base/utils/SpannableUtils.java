/*
 * Applies a foreground colour span to a range of a SpannableString.
 */
package com.melmeza.base.utils;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

/**
 * Styling parts of a text.
 */
public class SpannableUtils {

    /** Colours the characters from start to end (exclusive) and returns the same text. */
    public static SpannableString setTextForeground(SpannableString text, int start, int end, int color) {
        // The span is added to the given object, which is returned for chaining; start and end are
        // passed through without clamping.
        text.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }
}
