/*
 * Contract for adapters behind a drag grid: reorder, hide or delete items.
 */
package com.melmeza.cochat.adapter;

public interface DragGridBaseAdapter {
    public void reorderItems(int oldPosition, int newPosition);

    public void setHideItem(int hidePosition);

    public void deleteItem(int deletePosition);
}
