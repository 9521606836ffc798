/*
 * Two bitmap helpers: one stretches a bitmap to an exact size, the other takes a centred crop that
 * has a target aspect ratio.
 */
package com.melmeza.function.note.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Bitmap scaling for the editors and the chat bubbles.
 */
public class BitmapUtils {

    /** The bitmap scaled to width x height. */
    public static Bitmap zoomImage(Bitmap bitmap, int width, int height) {
        Matrix matrix = new Matrix();
        // The width and height are scaled separately, so the aspect ratio is not kept; scaling
        // 200x100 to 100x100 halves the width and keeps the height.
        matrix.postScale((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The centre part of the bitmap with the aspect ratio width:height (what a centre-crop view of
     * that size shows); null for a null bitmap.
     */
    public static Bitmap cropImageToView(Bitmap bitmap, int width, int height) {
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Compares w/h with width/height by cross-multiplying, with long products so large sizes
        // cannot overflow; a 400x300 bitmap against 100x100 gives 40000 > 30000, so the bitmap is
        // too wide.
        if ((long) w * height > (long) h * width) {
            // For the 400x300 example cropW = 300 * 100 / 100 = 300, and the crop starts at x =
            // (400 - 300) / 2 = 50; Math.max keeps the width at least 1.
            int cropW = Math.max(1, h * width / height);
            return Bitmap.createBitmap(bitmap, (w - cropW) / 2, 0, cropW, h);
        } else {
            // A bitmap that is too tall keeps its full width and loses equal bands at the top and
            // bottom; a ratio that matches exactly also lands here, and the crop covers the whole
            // bitmap.
            int cropH = Math.max(1, w * height / width);
            return Bitmap.createBitmap(bitmap, 0, (h - cropH) / 2, w, cropH);
        }
    }
}
