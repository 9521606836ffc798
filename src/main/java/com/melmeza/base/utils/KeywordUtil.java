/*
 * Returns a copy of a text in which each case-insensitive match of a keyword is painted in a given
 * color.
 */
package com.melmeza.base.utils;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

/**
 * Marks a search keyword in a result text.
 */
public class KeywordUtil {

    /** The text with every occurrence of keyword (ignoring case) in color. */
    public static SpannableString matcherSearchTitle(int color, String text, String keyword) {
        // A null text becomes an empty SpannableString, so the result is never null.
        SpannableString result = new SpannableString(text == null ? "" : text);
        if (text == null || keyword == null || keyword.length() == 0) {
            return result;
        }
        int keyLen = keyword.length();
        int start = 0;
        // After a match the scan resumes at its end, so matches do not overlap: "aaa" with key
        // "aa" colours only the first two characters.
        while (start + keyLen <= text.length()) {
            if (text.regionMatches(true, start, keyword, 0, keyLen)) {
                int end = start + keyLen;
                result.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                start = end;
            } else {
                start++;
            }
        }
        return result;
    }
}
