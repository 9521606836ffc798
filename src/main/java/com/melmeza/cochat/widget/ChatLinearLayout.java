/*
 * Layout for the chat screen. It takes every touch away from its children while the chat adapter's
 * isMoreOperate flag is set, and otherwise leaves interception to LinearLayout.
 */
package com.melmeza.cochat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.melmeza.cochat.ui.activity.ChatActivity;

public class ChatLinearLayout extends LinearLayout {

    private ChatActivity activity;

    public ChatLinearLayout(Context context) {
        this(context, null);
    }

    public ChatLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChatLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The context must be a ChatActivity, or this cast throws ClassCastException. Every touch
        // then reads the adapter through this reference.
        activity = (ChatActivity)context;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean handled = false;

        // ---- 处于更多操作状态时，拦截触摸事件，不传递给子组件
        if (activity.getAdapter().isMoreOperate) {
            handled = true;
        }

        // ---- 除此之外按原逻辑传递
        if (!handled) {
            handled = super.onInterceptTouchEvent(ev);
        }

        return handled;
    }

}
