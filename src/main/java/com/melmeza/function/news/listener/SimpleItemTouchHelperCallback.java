/*
 * Connects an ItemTouchHelper to an onMoveAndSwipedListener adapter so that grid items can be
 * dragged in any direction. Each move is passed to the adapter as a pair of adapter positions.
 * Swiping and long-press dragging are both turned off, so a drag starts only when the adapter asks
 * the helper for it.
 */
package com.melmeza.function.news.listener;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Reorders the chosen-channel grid by dragging in any direction; the adapter, an
 * onMoveAndSwipedListener, starts the drag itself and moves its data.
 */
public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final onMoveAndSwipedListener adapter;

    public SimpleItemTouchHelperCallback(onMoveAndSwipedListener adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // All four directions are allowed because items in a grid can move sideways as well as up
        // and down.
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        // A swipe flag of 0 means no swipe is ever offered; isItemViewSwipeEnabled also returns
        // false.
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // The adapter's return value tells ItemTouchHelper whether the move was accepted, so the
        // adapter has to move its own data before returning true.
        return adapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }
}
