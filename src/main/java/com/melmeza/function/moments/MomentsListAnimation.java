/*
 * Static helpers that rotate a refresh image about its center. While the user pulls,
 * startCWAnimation sets a fixed angle; startRotateAnimation then spins the image while loading,
 * and stopRotateAnmiation ends it. No state is kept here; each call replaces the view's current
 * animation.
 */
package com.melmeza.function.moments;

import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/**
 * The refresh circle of the moments lists: it turns with the pull, then spins while loading.
 */
public class MomentsListAnimation {

    private static final long SPIN_DURATION = 800;

    /** Turns the image clockwise from one angle to another and keeps the end angle. */
    public static void startCWAnimation(ImageView imageView, int fromDegrees, int toDegrees) {
        RotateAnimation animation = new RotateAnimation(fromDegrees, toDegrees,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // A zero duration with fillAfter jumps straight to toDegrees and holds it, so repeated
        // calls during a pull (for example 0 to 90, then 0 to 120) track the finger.
        animation.setDuration(0);
        animation.setFillAfter(true);
        imageView.startAnimation(animation);
    }

    /** Spins the image until stopRotateAnmiation. */
    public static void startRotateAnimation(ImageView imageView) {
        RotateAnimation animation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(SPIN_DURATION);
        // A linear interpolator keeps the speed even, so the loops join without a visible
        // slowdown.
        animation.setInterpolator(new LinearInterpolator());
        // The spin never ends by itself, so stopRotateAnmiation must be called when loading
        // finishes.
        animation.setRepeatCount(Animation.INFINITE);
        imageView.startAnimation(animation);
    }

    public static void stopRotateAnmiation(ImageView imageView) {
        // Clearing removes any animation on the view, whether a held angle or the spin, and the
        // image returns to 0 degrees.
        imageView.clearAnimation();
    }
}
