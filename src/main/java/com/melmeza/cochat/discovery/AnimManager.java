/*
 * Runs the fly-in animation with an ImageView that is created on the fly, added to the window's
 * decor view, moved from the centre of startView to the centre of endView while shrinking to half
 * size, and then removed. Callers set up the parameters with Builder and call startAnim. The
 * listener is told just before the move and again after the image is removed.
 */
package com.melmeza.cochat.discovery;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.utils.ImageLoaderUtils;
import com.melmeza.base.utils.ImagebaseUtils;

/**
 * "Add to my apps" animation: the app's image flies from a start view to an end view over the
 * activity's window, then goes away. Built with AnimManager.Builder.
 */
public class AnimManager {

    /** Size of the flying image; BIG_CIRCLE is 48 dp. */
    public enum AnimModule {
        /**
         * The only module there is; the image size in startAnim does not depend on it.
         */
        BIG_CIRCLE
    }

    /**
     * Either callback may be used to block or resume taps while the image is moving.
     */
    public interface AnimListener {
        void setAnimBegin(AnimManager animManager);

        void setAnimEnd(AnimManager animManager);
    }

    private final Activity activity;
    private final View startView;
    private final View endView;
    /**
     * Duration of the move in milliseconds.
     */
    private final long time;
    private final AnimListener listener;
    private final String imageUrl;

    private AnimManager(Builder builder) {
        activity = builder.activity;
        startView = builder.startView;
        endView = builder.endView;
        time = builder.time;
        listener = builder.listener;
        imageUrl = builder.imageUrl;
    }

    public void startAnim() {
        // The image is drawn over everything in the activity window, so it can cross lists and
        // other containers.
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // 48 dp in pixels: at density 2 this gives 96.
        int size = (int) (48 * activity.getResources().getDisplayMetrics().density);
        final ImageView image = new ImageView(activity);
        // The image starts loading at once and may still be loading while the move begins.
        ImageLoaderUtils.displayImage(imageUrl, image, ImagebaseUtils.getAppImageOptions(), ImageLoaderParam.getIconImageParam());
        int[] decorLoc = new int[2];
        int[] start = new int[2];
        int[] end = new int[2];
        // Screen positions are turned into positions within the decor view by subtracting the
        // decor's own screen position.
        decor.getLocationOnScreen(decorLoc);
        startView.getLocationOnScreen(start);
        // Both views must already be laid out, or their positions and sizes are 0.
        endView.getLocationOnScreen(end);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
        decor.addView(image, lp);
        // Centres the image on startView: with the view at screen x 100, decor at 0, a view width
        // of 200 and a size of 96, x = 100 + (200 - 96) / 2 = 152.
        image.setX(start[0] - decorLoc[0] + (startView.getWidth() - size) / 2f);
        image.setY(start[1] - decorLoc[1] + (startView.getHeight() - size) / 2f);
        // The end point is centred on endView in the same way.
        float endX = end[0] - decorLoc[0] + (endView.getWidth() - size) / 2f;
        float endY = end[1] - decorLoc[1] + (endView.getHeight() - size) / 2f;
        if (listener != null) {
            listener.setAnimBegin(this);
        }
        // The move and the shrink run together over time milliseconds.
        image.animate().x(endX).y(endY).scaleX(0.5f).scaleY(0.5f).setDuration(time)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The image is removed before setAnimEnd, so the listener sees the decor
                        // without it.
                        decor.removeView(image);
                        if (listener != null) {
                            listener.setAnimEnd(AnimManager.this);
                        }
                    }
                }).start();
    }

    public static class Builder {
        private Activity activity;
        /**
         * Kept only in the Builder; build does not hand it to AnimManager.
         */
        private AnimModule animModule = AnimModule.BIG_CIRCLE;
        private View startView;
        private View endView;
        /**
         * Default duration, 500 ms.
         */
        private long time = 500;
        private AnimListener listener;
        private String imageUrl;

        public Builder with(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder animModule(AnimModule animModule) {
            this.animModule = animModule;
            return this;
        }

        public Builder startView(View startView) {
            this.startView = startView;
            return this;
        }

        public Builder endView(View endView) {
            this.endView = endView;
            return this;
        }

        public Builder time(long time) {
            this.time = time;
            return this;
        }

        public Builder listener(AnimListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder imageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        /**
         * Nothing is checked here: activity, startView and endView must be set before startAnim is
         * called.
         */
        public AnimManager build() {
            return new AnimManager(this);
        }
    }
}
