/*
 * A long press on an item whose adapter data is not null starts a drag: the item is marked with
 * setHideItem and the listener is told. During the drag, each move over another non-null item
 * calls reorderItems from the tracked position to that one and marks the new position, so the
 * dragged entry steps through the grid. Release or cancel ends the drag and clears the mark. A
 * release below the bottom edge also calls deleteItem on the last position.
 */
package com.melmeza.cochat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.melmeza.cochat.adapter.DragGridBaseAdapter;

/**
 * Grid whose items are reordered by a long press and drag; an item dropped below the grid is
 * deleted. The adapter is a DragGridBaseAdapter; an item whose data is null (the add cell) does
 * not drag.
 */
public class DragGridView extends GridView {

    public interface LongClickListener {
        void onStartLongClick();

        void onEndLongClick();
    }

    private LongClickListener longClickListener;
    private boolean isDrag;
    /**
     * Position the dragged item now occupies. It follows each reorder and is INVALID_POSITION when
     * no drag is in progress.
     */
    private int dragPosition = INVALID_POSITION;

    public DragGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The long press is consumed only when a drag really starts.
                return startDrag(position);
            }
        });
    }

    public void setOnLongListner(LongClickListener listener) {
        this.longClickListener = listener;
    }

    public boolean getIsDrag() {
        return isDrag;
    }

    private DragGridBaseAdapter dragAdapter() {
        ListAdapter adapter = getAdapter();
        return adapter instanceof DragGridBaseAdapter ? (DragGridBaseAdapter) adapter : null;
    }

    private boolean startDrag(int position) {
        // A null item can neither start a drag here nor, in onTouchEvent, become a drop target. An
        // adapter that is not a DragGridBaseAdapter never drags.
        if (dragAdapter() == null || getAdapter().getItem(position) == null) {
            return false;
        }
        isDrag = true;
        dragPosition = position;
        dragAdapter().setHideItem(position);
        if (longClickListener != null) {
            longClickListener.onStartLongClick();
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isDrag) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                int position = pointToPosition((int) ev.getX(), (int) ev.getY());
                // Moves over gaps, over the dragged cell itself or over a null item leave the
                // order as it is. Moving from 2 to 5 calls reorderItems(2, 5), and the drag
                // continues from 5.
                if (position != INVALID_POSITION && position != dragPosition
                        && getAdapter().getItem(position) != null) {
                    dragAdapter().reorderItems(dragPosition, position);
                    dragAdapter().setHideItem(position);
                    dragPosition = position;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isDrag = false;
                int dropped = dragPosition;
                // Drag state is cleared before deleteItem and the listener run, so a callback that
                // reads getIsDrag already sees false.
                dragPosition = INVALID_POSITION;
                dragAdapter().setHideItem(INVALID_POSITION);
                // Only a real release counts, so a cancelled drag past the bottom edge keeps the
                // item.
                if (ev.getAction() == MotionEvent.ACTION_UP && ev.getY() > getHeight()) {
                    dragAdapter().deleteItem(dropped);
                }
                if (longClickListener != null) {
                    longClickListener.onEndLongClick();
                }
                break;
            default:
                break;
        }
        // During a drag every event is consumed, so the GridView superclass gets none of them.
        return true;
    }
}
