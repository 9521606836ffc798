/*
 * Draws a view as it currently looks onto an ARGB_8888 bitmap of its size. Math.max(…, 1) is there
 * because createBitmap rejects a width or height of 0, as a view has before layout; such a view
 * yields a blank 1×1 bitmap.
 */
package com.melmeza.cochat.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Picture of a view as shown, for finding a QR code in it.
 */
public class QRCodeUtils {

    public static Bitmap createViewBitmap(View view) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
