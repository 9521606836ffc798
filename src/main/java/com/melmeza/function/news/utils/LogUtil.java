/*
 * Writes info-level logcat lines only when BuildConfig.DEBUG is set. Long texts are split into
 * fixed-size pieces so logcat shows all of them.
 */
package com.melmeza.function.news.utils;

import android.util.Log;

import com.melmeza.base.BuildConfig;

/**
 * Debug log of the news and portal screens; silent in a release build.
 */
public class LogUtil {

    /** Longest text logcat shows in one line. */
    private static final int CHUNK = 3000;

    public static void i(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            // String.valueOf turns a null message into the text "null", so Log.i never gets null.
            Log.i(tag, String.valueOf(msg));
        }
    }

    /** Logs a long text (e.g. a JSON answer) in pieces, so logcat cuts nothing off. */
    public static void longi(String tag, String msg) {
        if (!BuildConfig.DEBUG) {
            return;
        }
        String text = String.valueOf(msg);
        // A 7000-character text is logged as three lines of 3000, 3000 and 1000 characters; an
        // empty text logs nothing because the loop never runs.
        for (int start = 0; start < text.length(); start += CHUNK) {
            Log.i(tag, text.substring(start, Math.min(text.length(), start + CHUNK)));
        }
    }
}
