/*
 * Gives the display size in pixels and guesses whether the soft keyboard is showing from how far
 * the window's visible frame ends above the root view's bottom.
 */
package com.melmeza.base.utils;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

/**
 * Screen size and whether the soft keyboard is up.
 */
public class ScreenUtils {

    /** Size of the display in pixels (x width, y height). */
    public static Point getScreenSize(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * The soft keyboard covers part of the window: the visible part of the window ends clearly
     * above the bottom of the screen.
     */
    public static boolean isSoftShowing(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Rect visible = new Rect();
        decor.getWindowVisibleDisplayFrame(visible);
        int screenHeight = decor.getRootView().getHeight();
        // A quarter of the height separates a keyboard from small insets: with height 1920 and
        // visible bottom 1000, 920 > 480 gives true, while a 120-pixel navigation bar gives false.
        return screenHeight - visible.bottom > screenHeight / 4;
    }
}
