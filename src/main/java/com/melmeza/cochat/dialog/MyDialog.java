/*
 * Builds a dialog from a view and a style, then changes the window's attributes to the given width
 * and height in pixels.
 */
package com.melmeza.cochat.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.WindowManager;

/**
 * A dialog holding the given view, in the given style; a width or height above 0 (pixels) sets the
 * window's size.
 */
public class MyDialog extends Dialog {

    public MyDialog(Activity context, int width, int height, View layout, int style) {
        super(context, style);
        setContentView(layout);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // A value of 0 or less leaves that dimension as the style and window set it.
        if (width > 0) {
            params.width = width;
        }
        if (height > 0) {
            params.height = height;
        }
        // The changed attributes take effect only once they are written back to the window.
        getWindow().setAttributes(params);
    }
}
