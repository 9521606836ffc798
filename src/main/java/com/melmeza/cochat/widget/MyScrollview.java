package com.melmeza.cochat.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * ScrollView that leaves touches over its registered child views (e.g. a Gallery) to those views.
 */
public class MyScrollview extends ScrollView {
    private final List<View> unTouchableViews = new ArrayList<View>();

    public MyScrollview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addUnTouchableView(View view) {
        unTouchableViews.add(view);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isOverUnTouchableView(this, unTouchableViews, ev)) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    static boolean isOverUnTouchableView(View parent, List<View> views, MotionEvent ev) {
        int[] loc = new int[2];
        parent.getLocationOnScreen(loc);
        int x = (int) ev.getX() + loc[0];
        int y = (int) ev.getY() + loc[1];
        Rect rect = new Rect();
        for (View view : views) {
            if (view.getVisibility() == VISIBLE && view.getGlobalVisibleRect(rect) && rect.contains(x, y)) {
                return true;
            }
        }
        return false;
    }
}
