/*
 * Maps a duration given in milliseconds onto the platform's two fixed toast lengths.
 */
package com.melmeza.base.utils;

import android.content.Context;

/**
 * Toast whose duration is given in milliseconds: up to 2 s is the short toast, longer the long
 * one.
 */
public class Toast {

    private static final int SHORT_MILLIS = 2000;

    public static android.widget.Toast makeText(Context context, String text, int millis) {
        // Exactly 2000 ms still gives LENGTH_SHORT, and 2001 gives LENGTH_LONG; the actual display
        // time is the platform's, not millis.
        int duration = millis > SHORT_MILLIS ? android.widget.Toast.LENGTH_LONG : android.widget.Toast.LENGTH_SHORT;
        return android.widget.Toast.makeText(context, text, duration);
    }
}
