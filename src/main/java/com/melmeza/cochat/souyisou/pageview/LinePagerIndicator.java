/*
 * Draws a filled bar along the bottom of the view and slides its left and right edges between two
 * tab positions as the pager scrolls. Tab positions arrive through onPositionDataProvide. Each
 * onPageScrolled call picks the current and next entries and the colour for the page, then stores
 * the rectangle and invalidates. onDraw only paints that stored rectangle. Scroll events that come
 * before any position data are ignored, so until then the rectangle stays empty and nothing
 * visible is drawn.
 */
package com.melmeza.cochat.souyisou.pageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The line under the selected tab title; it slides to the next title as the pages scroll.
 */
public class LinePagerIndicator extends View implements IPagerIndicator {
    /** The line spans the whole title. */
    public static final int MODE_MATCH_EDGE = 0;
    /** The line spans the title's text. */
    public static final int MODE_WRAP_CONTENT = 1;

    /**
     * Chooses which pair of edges the line follows: the outer edges (mLeft/mRight) or the text
     * edges (mContentLeft/mContentRight).
     */
    private int mMode = MODE_MATCH_EDGE;
    private float mLineHeight;
    private List<Integer> mColors = new ArrayList<>();
    private List<PositionData> mPositionDataList = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mLineRect = new RectF();

    public LinePagerIndicator(Context context) {
        super(context);
        mPaint.setStyle(Paint.Style.FILL);
        // Default thickness is 3 dp in pixels; for example, density 2 gives 6 px.
        mLineHeight = 3 * context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(mLineRect, mPaint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mPositionDataList.isEmpty()) {
            return;
        }
        int last = mPositionDataList.size() - 1;
        // Both indices are clamped to the last entry, so on the last page next equals current and
        // the line stops instead of reading past the list.
        PositionData current = mPositionDataList.get(Math.min(position, last));
        PositionData next = mPositionDataList.get(Math.min(position + 1, last));
        if (!mColors.isEmpty()) {
            // Uses the colour of the page being left; when there are fewer colours than pages, the
            // last colour is reused for the rest.
            mPaint.setColor(mColors.get(Math.min(position, mColors.size() - 1)));
        }
        float fromLeft = mMode == MODE_WRAP_CONTENT ? current.mContentLeft : current.mLeft;
        float fromRight = mMode == MODE_WRAP_CONTENT ? current.mContentRight : current.mRight;
        float toLeft = mMode == MODE_WRAP_CONTENT ? next.mContentLeft : next.mLeft;
        float toRight = mMode == MODE_WRAP_CONTENT ? next.mContentRight : next.mRight;
        // Linear interpolation by positionOffset: from edges 0..100 to 120..200 at offset 0.5,
        // left becomes 60 and right becomes 150.
        mLineRect.left = fromLeft + (toLeft - fromLeft) * positionOffset;
        mLineRect.right = fromRight + (toRight - fromRight) * positionOffset;
        // The bar is pinned to the view's bottom and recomputed on every scroll, so a size change
        // shows up on the next scroll event.
        mLineRect.bottom = getHeight();
        mLineRect.top = getHeight() - mLineHeight;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPositionDataProvide(List<PositionData> dataList) {
        // Stores the caller's list itself, so later changes to that list are picked up on the next
        // scroll.
        mPositionDataList = dataList;
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    public void setLineHeight(float lineHeight) {
        mLineHeight = lineHeight;
    }

    public void setColors(Integer... colors) {
        // The colours are read by page index in onPageScrolled; an empty call leaves the paint's
        // colour unchanged.
        mColors = Arrays.asList(colors);
    }
}
