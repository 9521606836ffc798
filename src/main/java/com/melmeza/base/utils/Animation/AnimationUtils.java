/*
 * Builds ScaleAnimations that scale both axes together between 0 and 1 about the view's centre,
 * and tells the listener when the animation starts, repeats and ends.
 */
package com.melmeza.base.utils.Animation;

import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

/**
 * Scale animations of the chips in the selected-users bar: growing in and shrinking out, about
 * their centre.
 */
public class AnimationUtils {

    /** Grows from nothing to full size in duration ms. */
    public static ScaleAnimation getAmplificationAnimation(int duration, Animation.AnimationListener listener) {
        return scale(0f, 1f, duration, listener);
    }

    /** Shrinks from full size to nothing in duration ms. */
    public static ScaleAnimation getLessenScaleAnimation(int duration, Animation.AnimationListener listener) {
        return scale(1f, 0f, duration, listener);
    }

    private static ScaleAnimation scale(float from, float to, int duration, Animation.AnimationListener listener) {
        ScaleAnimation animation = new ScaleAnimation(from, to, from, to,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(duration);
        // Keeps the end scale after the animation finishes, so a shrunk chip stays invisible until
        // it is removed or its animation is cleared.
        animation.setFillAfter(true);
        animation.setAnimationListener(listener);
        return animation;
    }
}
