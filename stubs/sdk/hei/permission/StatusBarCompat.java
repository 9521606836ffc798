// Stand-in for the hei.permission module (StatusBarCompat): the status bar height.
package hei.permission;

import android.content.Context;

/**
 * Height of the status bar in pixels, from the system dimension status_bar_height (0 where there is none).
 */
public class StatusBarCompat {

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
