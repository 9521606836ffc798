/*
 * Converts dp and sp lengths to whole pixels and reports pixel sizes, all read from
 * DisplayMetrics. The window sizes use the resource metrics of any Context. The screen sizes need
 * an Activity, because they query the default display through its window manager into a fresh
 * DisplayMetrics (screenMetrics).
 */
package com.melmeza.base.utils;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

/**
 * dp/sp to pixels, and the size of the window and the screen in pixels.
 */
public class DensityUtil {

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: 3 dp at density 1.5 gives
        // 4.5 + 0.5 = 5.0, so 5; 16 dp at 2.75 gives 44.5, cast to 44.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int sp2px(Context context, float sp) {
        // scaledDensity also follows the user's font size setting; the rounding is the same as for
        // dp.
        return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    public static int getWindowWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getWindowHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth(Activity activity) {
        return screenMetrics(activity).widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        return screenMetrics(activity).heightPixels;
    }

    private static DisplayMetrics screenMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }
}
