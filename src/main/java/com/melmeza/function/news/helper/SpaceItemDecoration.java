/*
 * Gives every RecyclerView item the same inset on all four sides, with the size in px fixed at
 * construction.
 */
package com.melmeza.function.news.helper;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves the same space (in px) around every item of a RecyclerView grid.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int space;

    public SpaceItemDecoration(int space) {
        this.space = space;
    }

    /**
     * Each item adds its own inset, so two neighbouring items are 2 * space apart while the outer
     * edge of the list gets only space; with space = 8 the gaps are 16 px and the borders 8 px.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = space;
        outRect.right = space;
        outRect.top = space;
        outRect.bottom = space;
    }
}
