/*
 * Keeps the time the screen went off in KeyValueMgr, together with a static flag that marks a
 * deliberate hand-over to another app.
 */
package com.melmeza.function.utils;

import com.melmeza.base.services.KeyValueMgr;

/**
 * Screen-off time for the gesture lock: when the app comes back after the screen went off (or it
 * went to the background), the gesture password is asked for.
 */
public class ScreenUtils {

    /** Key of the time the screen went off, "" when none. */
    public static final String OFF_TIME = "OFF_TIME";

    /**
     * Set while the app hands over to another app on purpose (e.g. to open a file): the next
     * return does not ask for the gesture password.
     */
    public static boolean isLock = false;

    public static void updateOffTime() {
        // The time is stored as the decimal text of epoch milliseconds, which readers have to
        // parse back to a long.
        KeyValueMgr.saveValue(OFF_TIME, String.valueOf(System.currentTimeMillis()));
    }

    /** Forgets the off time; also ends a hand-over (isLock). */
    public static void clearOffTime() {
        isLock = false;
        // The empty string stands for no off time, as OFF_TIME describes.
        KeyValueMgr.saveValue(OFF_TIME, "");
    }
}
