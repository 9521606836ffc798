/*
 * Converts dp to pixels, rounding to the nearest: 10 dp at density 2.75 is 27.5, plus 0.5, cast to
 * 28.
 */
package com.yw.game.floatmenu;

import android.content.Context;

/**
 * Float menu helpers: dp to px.
 */
public class Utils {

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
