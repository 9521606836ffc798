/*
 * init builds a HorizontalScrollView holding a FrameLayout that stacks the row of titles and the
 * indicator. It runs on attach to MagicIndicator, on notifyDataSetChanged, and from setAdapter
 * once a parent exists. After each layout, the bounds of every title go into mPositionDataList and
 * on to the indicator. Pager events arrive through the IPagerNavigator methods: a scroll blends
 * the two titles involved, and a selection updates every title and centres the chosen one. Every
 * event is also forwarded to the indicator.
 */
package com.melmeza.cochat.souyisou.pageview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.melmeza.cochat.souyisou.adapter.CommonNavigatorAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A scrollable row of tab titles from a CommonNavigatorAdapter with the adapter's indicator over
 * it; it follows the pager (through MagicIndicator) and keeps the selected title in view.
 */
public class CommonNavigator extends FrameLayout implements IPagerNavigator {
    private HorizontalScrollView mScrollView;
    private LinearLayout mTitleContainer;
    private IPagerIndicator mIndicator;
    private CommonNavigatorAdapter mAdapter;
    /**
     * One entry per title, rebuilt on every layout and handed to the indicator by reference.
     */
    private final List<PositionData> mPositionDataList = new ArrayList<>();
    /**
     * Kept so that a relayout puts the indicator on the selected tab instead of tab 0.
     */
    private int mSelectedIndex;

    public CommonNavigator(Context context) {
        super(context);
    }

    public void setAdapter(CommonNavigatorAdapter adapter) {
        mAdapter = adapter;
        // Without a parent, the build waits for onAttachToMagicIndicator, and this call only
        // stores the adapter.
        if (getParent() != null) {
            init();
        }
    }

    private void init() {
        // Each rebuild drops the old titles and indicator and resets the selection to tab 0, which
        // matches the first title being marked selected below.
        removeAllViews();
        mPositionDataList.clear();
        mSelectedIndex = 0;
        mScrollView = new HorizontalScrollView(getContext());
        mScrollView.setHorizontalScrollBarEnabled(false);
        // fillViewport stretches the content to at least the scroll view's width when the titles
        // are narrower than it.
        mScrollView.setFillViewport(true);
        FrameLayout content = new FrameLayout(getContext());
        mTitleContainer = new LinearLayout(getContext());
        mTitleContainer.setOrientation(LinearLayout.HORIZONTAL);
        content.addView(mTitleContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mScrollView.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        addView(mScrollView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (mAdapter == null) {
            return;
        }
        int count = mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            IPagerTitleView titleView = mAdapter.getTitleView(getContext(), i);
            if (titleView instanceof View) {
                mTitleContainer.addView((View) titleView, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            // The first title starts selected and the rest deselected, in line with mSelectedIndex
            // being 0.
            if (i == 0) {
                titleView.onSelected(0, count);
            } else {
                titleView.onDeselected(i, count);
            }
        }
        mIndicator = mAdapter.getIndicator(getContext());
        // The indicator is added after the title row in the same FrameLayout, so it draws above
        // the titles.
        if (mIndicator instanceof View) {
            content.addView((View) mIndicator, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /** After layout the title bounds are known: they go to the indicator, which draws the selection. */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Nothing is measured before init has run or while there is no adapter.
        if (mAdapter == null || mTitleContainer == null) {
            return;
        }
        mPositionDataList.clear();
        for (int i = 0; i < mTitleContainer.getChildCount(); i++) {
            View v = mTitleContainer.getChildAt(i);
            PositionData data = new PositionData();
            data.mLeft = v.getLeft();
            data.mRight = v.getRight();
            // Titles that report content bounds let the indicator fit the text; the others fall
            // back to the whole cell.
            if (v instanceof IMeasurablePagerTitleView) {
                IMeasurablePagerTitleView view = (IMeasurablePagerTitleView) v;
                data.mContentLeft = view.getContentLeft();
                data.mContentRight = view.getContentRight();
            } else {
                data.mContentLeft = data.mLeft;
                data.mContentRight = data.mRight;
            }
            mPositionDataList.add(data);
        }
        if (mIndicator != null) {
            mIndicator.onPositionDataProvide(mPositionDataList);
            // Offset 0 at mSelectedIndex redraws the indicator on the selected tab with the new
            // bounds.
            mIndicator.onPageScrolled(mSelectedIndex, 0, 0);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mTitleContainer == null) {
            return;
        }
        int count = mTitleContainer.getChildCount();
        // positionOffset is the fraction of the way toward page position + 1. The guard skips the
        // settled state and the last title, which has no neighbour. Example: at 0.3 between tabs 1
        // and 2, title 1 is 30% left and title 2 is 30% entered.
        if (positionOffset > 0 && position + 1 < count) {
            titleAt(position).onLeave(position, count, positionOffset, true);
            titleAt(position + 1).onEnter(position + 1, count, positionOffset, true);
        }
        if (mIndicator != null) {
            mIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (mTitleContainer == null) {
            return;
        }
        int count = mTitleContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            if (i == position) {
                // Every title is given its state, not only the old and the new one, so colours
                // left mid-blend by scroll callbacks are reset.
                titleAt(i).onSelected(i, count);
            } else {
                titleAt(i).onDeselected(i, count);
            }
        }
        mSelectedIndex = position;
        if (position < count) {
            View selected = mTitleContainer.getChildAt(position);
            // Centres the selected title in the viewport. Example: a title at left 300 with width
            // 100, in a 400-wide view, scrolls to 350 - 200 = 150; HorizontalScrollView clamps
            // targets that fall out of range.
            mScrollView.smoothScrollTo(selected.getLeft() + selected.getWidth() / 2 - mScrollView.getWidth() / 2, 0);
        }
        if (mIndicator != null) {
            mIndicator.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mIndicator != null) {
            mIndicator.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onAttachToMagicIndicator() {
        // Attaching always rebuilds, so an adapter set before attachment takes effect here.
        init();
    }

    @Override
    public void onDetachFromMagicIndicator() {
    }

    @Override
    public void notifyDataSetChanged() {
        init();
    }

    /**
     * Every child of the row is taken to be an IPagerTitleView.
     */
    private IPagerTitleView titleAt(int index) {
        return (IPagerTitleView) mTitleContainer.getChildAt(index);
    }
}
