/*
 * A ListView that is measured at the full height of all its rows, so it can sit inside a scrolling
 * parent.
 */
package com.melmeza.cochat.flowcentre.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView without its own scrolling: it measures all rows, so the page around it scrolls.
 */
public class NoScrollView extends ListView {

    public NoScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A MeasureSpec keeps its mode in the top two bits, so the largest size it can hold is
        // MAX_VALUE >> 2; AT_MOST with that size lets the list take the height of all its rows.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
