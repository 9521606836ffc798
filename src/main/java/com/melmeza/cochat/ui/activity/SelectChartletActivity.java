/*
 * Sticker picker that slides up from the bottom. An EmojiView in Show mode lists the items, and
 * the root view slides in with a 400 ms translate animation whenever the window gains focus.
 * Picking an item or tapping finish sends a SELECT_IMAGE_COMPLETED_RECEIVER_ACTION broadcast
 * carrying a PATH extra, then slides the root down and finishes once that animation ends. An empty
 * PATH marks a close without a choice; otherwise PATH holds the local path of the chosen item.
 */
package com.melmeza.cochat.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.melmeza.cochat.widget.EmojiView;
import com.melmeza.echat.R;

public class SelectChartletActivity extends BaseActivity {

    private View root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_chartlet);
        root = findViewById(R.id.root);
        EmojiView ll_emoji = (EmojiView) findViewById(R.id.ll_emoji);
        ll_emoji.setType(EmojiView.EmojiViewType.Show);

        View finish = findViewById(R.id.finish);
        finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction("SELECT_IMAGE_COMPLETED_RECEIVER_ACTION");
                // An empty PATH tells receivers that the picker was closed without a choice.
                intent.putExtra("PATH", "");
                sendBroadcast(intent);
                finishWithAnimation();
            }
        });

        ll_emoji.setEmojiClick(new EmojiView.EmojiClick() {
            @Override
            public void onClick(String localPath) {
                Intent intent = new Intent();
                intent.setAction("SELECT_IMAGE_COMPLETED_RECEIVER_ACTION");
                intent.putExtra("PATH", localPath);
                sendBroadcast(intent);
                finishWithAnimation();
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // This runs each time the window regains focus, such as after a dialog over it closes, so
        // the slide-in can play more than once.
        if (hasFocus) {
            animaForStart(root, null);
        }
    }

    /**
     * 开始动画
     *
     * @param root
     */
    private void animaForStart(View root, Animation.AnimationListener listener) {
        // The view has been laid out by the time the window has focus, so its height is real here.
        // For example, with height 800 and y 0, the view starts 800 px lower and moves up to its
        // place in 400 ms.
        int height = root.getHeight();

        TranslateAnimation translateAnimation = new TranslateAnimation(
                root.getX(),
                root.getX(),
                root.getY() + height,
                root.getY());
        translateAnimation.setDuration(400);
        root.startAnimation(translateAnimation);

        if (listener != null) {
            translateAnimation.setAnimationListener(listener);
        }
    }

    /**
     * 结束
     *
     * @param root
     */
    private void animaForEnd(View root, Animation.AnimationListener listener) {
        int height = root.getHeight();
        // This is the reverse of the slide-in: the view moves from its place down by its own
        // height, leaving the screen.
        TranslateAnimation translateAnimation = new TranslateAnimation(
                root.getX(),
                root.getX(),
                root.getY(),
                root.getY() + height);
        translateAnimation.setDuration(400);
        root.startAnimation(translateAnimation);

        if (listener != null) {
            translateAnimation.setAnimationListener(listener);
        }
    }

    public void finishWithAnimation() {
        animaForEnd(root, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The activity finishes only after the slide-out ends, so the animation is not cut
                // off.
                finishNoTransition();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }
}
