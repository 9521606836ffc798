// Stand-in for Chromium's base ThreadUtils (org.chromium.base, part of the Crosswalk runtime):
// runs a task on the main thread.
package org.chromium.base;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {

    private static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());

    /** Runs r now when called on the main thread, else posts it there. */
    public static void runOnUiThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            UI_HANDLER.post(r);
        }
    }
}
