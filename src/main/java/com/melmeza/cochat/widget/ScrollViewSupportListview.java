package com.melmeza.cochat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * ScrollView of the mail composer that leaves touches over registered views (the suggestion lists)
 * to those views, so they can scroll themselves.
 */
public class ScrollViewSupportListview extends ScrollView {
    private final List<View> unTouchableViews = new ArrayList<View>();

    public ScrollViewSupportListview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addUnTouchableView(View view) {
        if (!unTouchableViews.contains(view)) {
            unTouchableViews.add(view);
        }
    }

    public void delAllUnTouchableView() {
        unTouchableViews.clear();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (MyScrollview.isOverUnTouchableView(this, unTouchableViews, ev)) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
