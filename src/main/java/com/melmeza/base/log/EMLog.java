/*
 * Writes app logs to logcat and, when file output is switched on, also to Logger. Debug and info
 * lines reach logcat only in debugMode, while warnings and errors always do; the file copy ignores
 * debugMode.
 */
package com.melmeza.base.log;

import android.util.Log;

/**
 * 日志：写到logcat（d/i只在debugMode下），打开"输出日志到文件"时再交给Logger
 */
public class EMLog {

    /**
     * Set by EMChat.setDebugMode.
     */
    public static boolean debugMode = false;

    public static void d(String tag, String msg) {
        d(tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable t) {
        if (debugMode) {
            Log.d(tag, String.valueOf(msg), t);
        }
        // Debug lines go to the file at Logger.INFO, so they are written there even when debugMode
        // is off.
        toLogger(Logger.INFO, tag, msg, t);
    }

    public static void i(String tag, String msg) {
        if (debugMode) {
            Log.i(tag, String.valueOf(msg));
        }
        toLogger(Logger.INFO, tag, msg, null);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
        toLogger(Logger.WARNING, tag, msg, null);
    }

    public static void e(String tag, String msg) {
        e(tag, msg, null);
    }

    /**
     * Callers often pass e.getMessage(), which may be null; logcat gets "null" then.
     */
    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
        // A throwable raises the file level from ERROR to EXCEPTION.
        toLogger(t == null ? Logger.ERROR : Logger.EXCEPTION, tag, msg, t);
    }

    /**
     * Logger is started the first time file output is on; until then nothing is queued.
     */
    private static void toLogger(int level, String tag, String msg, Throwable t) {
        // The flag is read on every call, so turning it on takes effect from the next line without
        // a restart.
        if (AppConfigHelper.isOutputSdCardEnabled) {
            Logger.start();
            Logger.log(level, tag, msg, t, null);
        }
    }
}
