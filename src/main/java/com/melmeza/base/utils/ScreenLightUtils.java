/*
 * Reads the system brightness setting and reads or overrides the current window's brightness.
 * Window brightness is a fraction from 0 to 1 that is converted to and from the 0–255 scale by
 * MAX.
 */
package com.melmeza.base.utils;

import android.app.Activity;
import android.provider.Settings;
import android.view.WindowManager;

/**
 * Screen brightness on the 0–255 scale of the system setting. Changes apply to the activity's
 * window only; the system setting is read, never written.
 */
public class ScreenLightUtils {

    /**
     * Top of the system brightness scale, also the fallback when the setting cannot be read.
     */
    private static final int MAX = 255;

    /** The system adjusts the brightness by itself. */
    public static boolean isAutoBrightness(Activity activity) {
        try {
            return Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE)
                    == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        } catch (Settings.SettingNotFoundException e) {
            // A missing mode setting counts as manual brightness.
            return false;
        }
    }

    /** Brightness the user set for the system. */
    public static int getLightness(Activity activity) {
        return Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, MAX);
    }

    /** Brightness of the window; the system's when the window sets none. */
    public static int getScreenBrightness(Activity activity) {
        float brightness = activity.getWindow().getAttributes().screenBrightness;
        // A negative value, the platform's "no override", means the window follows the system, so
        // the system setting is reported.
        if (brightness < 0) {
            return getLightness(activity);
        }
        // For example, a window value of 0.5 gives round(127.5) = 128.
        return Math.round(brightness * MAX);
    }

    public static void setScreenBrightness(Activity activity, int brightness) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        // Clamps to 0–255 before scaling: 300 becomes 1.0, -5 becomes 0 and 128 becomes about
        // 0.502; the params must be set again for the window to apply them.
        params.screenBrightness = Math.max(0, Math.min(MAX, brightness)) / (float) MAX;
        activity.getWindow().setAttributes(params);
    }
}
