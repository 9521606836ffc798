/*
 * Each layout pass discards all children and asks the adapter for a fresh view per item, measures
 * each at its natural width, sums the widths into contentWidth, and places the views edge to edge,
 * shifted left by scrollOffset. Scrolling changes only scrollOffset, clamped to the range from 0
 * to contentWidth minus the view width, and repositions the existing children without a new
 * layout. A GestureDetector turns drags into scrollBy calls and taps into performItemClick. The
 * observer relayouts on data changes, and on invalidation it also rewinds the scroll.
 */
package com.melmeza.cochat.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * List of adapter items laid out side by side, scrolled sideways by dragging; a tap clicks the
 * item under it.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
    private ListAdapter adapter;
    /**
     * How far the row is shifted left, in pixels; 0 puts the first item at the left edge.
     */
    private int scrollOffset;
    /**
     * Sum of the measured child widths from the last layout, which scrollBy uses as its limit.
     */
    private int contentWidth;
    private final GestureDetector gestureDetector;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            scrollOffset = 0;
            requestLayout();
            invalidate();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Accepting the down lets the detector go on to report onScroll and onSingleTapUp
                // for the same gesture.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is the previous x minus the new one, so a finger moving left gives a
                // positive value and shows later items.
                scrollBy((int) distanceX);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Children are added in adapter order from 0, so the child index equals the
                // adapter position. Only x is tested.
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        performItemClick(child, i, adapter.getItemId(i));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        // A new adapter starts at the left end, and the old adapter's views are dropped at once.
        scrollOffset = 0;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        removeAllViewsInLayout();
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    private void scrollBy(int dx) {
        // With 500 px of content in a 300 px view, scrollOffset stays within 0 to 200. Content
        // narrower than the view cannot scroll.
        int max = Math.max(contentWidth - getWidth(), 0);
        scrollOffset = Math.max(0, Math.min(max, scrollOffset + dx));
        positionChildren();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // For a height that is not exact, the view takes the height of its tallest item, which
        // builds and measures every item view an extra time.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && adapter != null) {
            int height = 0;
            for (int i = 0; i < adapter.getCount(); i++) {
                View child = adapter.getView(i, null, this);
                child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                height = Math.max(height, child.getMeasuredHeight());
            }
            setMeasuredDimension(getMeasuredWidth(), resolveSize(height, heightMeasureSpec));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Item views are rebuilt without a convertView on every layout, so none is reused.
        removeAllViewsInLayout();
        contentWidth = 0;
        if (adapter == null) {
            return;
        }
        // Items may be at most as tall as this view. An item without layout params gets
        // wrap_content width and match_parent height.
        int heightSpec = MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.AT_MOST);
        for (int i = 0; i < adapter.getCount(); i++) {
            View child = adapter.getView(i, null, this);
            LayoutParams lp = child.getLayoutParams();
            if (lp == null) {
                lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            }
            addViewInLayout(child, -1, lp, true);
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightSpec);
            contentWidth += child.getMeasuredWidth();
        }
        // The offset is clamped again because the content or the view may have shrunk since the
        // last scroll.
        scrollOffset = Math.min(scrollOffset, Math.max(contentWidth - (right - left), 0));
        positionChildren();
    }

    private void positionChildren() {
        int x = -scrollOffset;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Every child is placed at the top at its own measured height, so shorter items are
            // not stretched.
            child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        gestureDetector.onTouchEvent(ev);
        // Only MOVE is taken from the children, so a child still gets a plain tap while a drag
        // scrolls the list. The detector is fed here too, so it has already seen the DOWN when a
        // MOVE is intercepted.
        return ev.getAction() == MotionEvent.ACTION_MOVE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
