/*
 * ItemTouchHelper calls these hooks. getMovementFlags decides the drag directions, onMove forwards
 * each accepted step to the adapter, and onSelectedChanged and clearView bracket a drag for the
 * view holder. Swipe is never enabled, and ItemTouchHelper never starts a drag by itself.
 */
package com.melmeza.function.news.helper;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.melmeza.function.news.listener.OnDragVHListener;
import com.melmeza.function.news.listener.OnItemMoveListener;

/**
 * Drag-to-reorder of the channel grid. The adapter starts a drag itself (ItemTouchHelper.startDrag)
 * and, as an OnItemMoveListener, moves its data; an item moves only among items of its own view
 * type. A view holder that is an OnDragVHListener is told when it is picked up and put down.
 */
public class ItemDragHelperCallback extends ItemTouchHelper.Callback {

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        int dragFlags;
        // Grids drag in all four directions; a list only drags up and down. Swipe flags are 0, so
        // no swipe can begin.
        if (manager instanceof GridLayoutManager || manager instanceof StaggeredGridLayoutManager) {
            dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        } else {
            dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        }
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Returning false for a different view type makes ItemTouchHelper skip that target, so
        // items never cross into another section.
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }
        if (recyclerView.getAdapter() instanceof OnItemMoveListener) {
            ((OnItemMoveListener) recyclerView.getAdapter()).onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }
        // Without an OnItemMoveListener adapter, no move is ever applied.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Any non-idle state means a holder was picked up; an idle change carries no holder to
        // tell.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof OnDragVHListener) {
            ((OnDragVHListener) viewHolder).onItemSelected();
        }
        // The base call still runs, so ItemTouchHelper keeps its own selection handling.
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Runs once a drag or its settle animation ends, so a holder that got onItemSelected then
        // gets onItemFinish.
        if (viewHolder instanceof OnDragVHListener) {
            ((OnDragVHListener) viewHolder).onItemFinish();
        }
        super.clearView(recyclerView, viewHolder);
    }

    /** Drags start from the adapter (after a long press it handles), not from ItemTouchHelper. */
    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }
}
