/*
 * Keeps one shared Vibrator so that a vibration started by either Vibrate method can later be
 * stopped through canlce.
 */
package com.melmeza.base.utils;

import android.content.Context;
import android.os.Vibrator;

public class Vibrate {
    private static Vibrate instance = new Vibrate();
    public Vibrator vib;

    public static Vibrate getInstance() {
        return instance;
    }

    public void Vibrate(Context activity, long milliseconds) {
        vib = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        vib.vibrate(milliseconds);
    }

    public void Vibrate(Context activity, long[] pattern, boolean isRepeat) {
        vib = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // A repeat index of 1 loops the pattern from its second entry until cancelled, while -1
        // plays it once.
        vib.vibrate(pattern, isRepeat ? 1 : -1);
    }

    public void canlce() {
        if (vib != null) {
            vib.cancel();
            vib = null;
        }
    }
}
