package com.king.thread.nevercrash;

import android.os.Handler;
import android.os.Looper;

/**
 * Keeps the app alive after an uncaught exception: the main looper is restarted after each crash and every crash, on
 * the main thread or another, goes to the CrashHandler.
 */
public class NeverCrash {

    public interface CrashHandler {
        void uncaughtException(Thread t, Throwable e);
    }

    private static CrashHandler sCrashHandler;

    public static synchronized void init(CrashHandler crashHandler) {
        sCrashHandler = crashHandler;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Looper.loop();
                    } catch (Throwable e) {
                        if (sCrashHandler != null) {
                            sCrashHandler.uncaughtException(Looper.getMainLooper().getThread(), e);
                        }
                    }
                }
            }
        });
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                if (sCrashHandler != null) {
                    sCrashHandler.uncaughtException(t, e);
                }
            }
        });
    }
}
