/*
 * Adds up the height the list would need to show every row at once. It builds and measures each
 * adapter view afresh, then adds one divider for each gap between rows plus the top and bottom
 * padding.
 */
package com.melmeza.cochat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that can tell the height all of its rows and dividers take.
 */
public class HaveHeightListView extends ListView {

    public HaveHeightListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getListViewHeight() {
        ListAdapter adapter = getAdapter();
        if (adapter == null) {
            return 0;
        }
        int widthSpec = MeasureSpec.makeMeasureSpec(Math.max(getWidth(), 0),
                getWidth() > 0 ? MeasureSpec.EXACTLY : MeasureSpec.UNSPECIFIED);
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, this);
            item.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            height += item.getMeasuredHeight();
        }
        // Three rows of 50 px with a 1 px divider and no padding give 150 + 2 = 152. An empty
        // adapter gives just the padding.
        return height + getDividerHeight() * Math.max(adapter.getCount() - 1, 0)
                + getPaddingTop() + getPaddingBottom();
    }
}
