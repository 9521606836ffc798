/*
 * Extends the web view activity so that tapping the page shows or hides the title header with
 * slide animations. This happens only while DeviceUtils.isScreenChange reports true. The
 * change_screen intent extra turns on header setup in onCreate, where the header is hidden or
 * shown to match that same check. Each qualifying clickActivity call flips isShowTop and applies
 * the matching animation.
 */
package com.melmeza.cochat.webview.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.melmeza.base.utils.DeviceUtils;
import com.melmeza.echat.R;

/**
 * 扩展点击切换全屏和非全屏的webview activity
 */
public class ChangeMelmezaWebViewActivity extends MelmezaWebViewActivity {

    public static String PARAM_CHANGE_SCREEN = "change_screen";
    private boolean isShowTop = false;

    private Animation smallAnim;
    private Animation bigAnim;
    private boolean showScreen = false; // 是否横屏

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads the animations before any tap can reach refreshTop, which uses them.
        initAinm();
        // Read after super.onCreate so that title and web_view_header are available to
        // registerScreen.
        showScreen = getIntent().getBooleanExtra(PARAM_CHANGE_SCREEN, false);
        registerScreen(showScreen);
    }

    private void initAinm() {
        bigAnim = AnimationUtils.loadAnimation(this, R.anim.top_title_big);
        // setFillAfter keeps the header at its final animated position once the animation ends.
        bigAnim.setFillAfter(true);
        smallAnim = AnimationUtils.loadAnimation(this, R.anim.top_title_small);
        smallAnim.setFillAfter(true);
    }

    private void registerScreen(boolean showScreen) {
        if (showScreen) {
            setBarTitle(title);
            if (DeviceUtils.isScreenChange(this)) {
                web_view_header.setVisibility(View.GONE);
            } else {
                web_view_header.setVisibility(View.VISIBLE);
            }
        }
    }

    boolean currentTop;

    @Override
    public void clickActivity() {
        // Taps while isScreenChange is false leave isShowTop and the header untouched.
        currentTop = DeviceUtils.isScreenChange(this);
        if (currentTop) {
            isShowTop = !isShowTop;
            refreshTop(isShowTop);
        }
    }

    private void refreshTop(boolean isShowTop) {
        if (isShowTop) {
            web_view_header.setVisibility(View.VISIBLE);
            web_view_header.startAnimation(bigAnim);
        } else {
            web_view_header.startAnimation(smallAnim);
            web_view_header.setVisibility(View.GONE);
        }
    }

    private void defaultScreeen() {
        if (showScreen) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

}
