/*
 * Callback contract for moving an item between positions and for dismissing one.
 */
package com.melmeza.function.news.listener;

public interface onMoveAndSwipedListener {

    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
