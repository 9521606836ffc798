/*
 * Sets the text colour from the scroll callbacks, interpolating between mNormalColor and
 * mSelectedColor, so a title fades out as its page is left and the next title fades in.
 */
package com.melmeza.cochat.souyisou.pageview;

import android.content.Context;
import android.graphics.Color;

/**
 * A tab title whose colour moves between the normal and the selected colour while the pages scroll.
 */
public class ColorTransitionPagerTitleView extends SimplePagerTitleView {

    public ColorTransitionPagerTitleView(Context context) {
        super(context);
    }

    @Override
    public void onLeave(int index, int totalCount, float leavePercent, boolean leftToRight) {
        // Leaving runs from the selected colour at 0 to the normal colour at 1; entering runs the
        // other way.
        setTextColor(blend(mSelectedColor, mNormalColor, leavePercent));
    }

    @Override
    public void onEnter(int index, int totalCount, float enterPercent, boolean leftToRight) {
        setTextColor(blend(mNormalColor, mSelectedColor, enterPercent));
    }

    /** The colour fraction of the way from 'from' to 'to', channel by channel. */
    static int blend(int from, int to, float fraction) {
        // Example: from 0xFF000000 to 0xFFFFFFFF at 0.5, alpha stays 255 and each colour is 0 +
        // 255 * 0.5 = 127.5. The int cast truncates that to 127, giving 0xFF7F7F7F.
        int a = (int) (Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * fraction);
        int r = (int) (Color.red(from) + (Color.red(to) - Color.red(from)) * fraction);
        int g = (int) (Color.green(from) + (Color.green(to) - Color.green(from)) * fraction);
        int b = (int) (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * fraction);
        return Color.argb(a, r, g, b);
    }
}
