/*
 * Pages a fixed list of prepared views, one per page. Each view is added to the pager when its
 * page is instantiated and removed when the page is destroyed.
 */
package com.melmeza.cochat.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Pages of emoji and gif grids: one prepared view per page.
 */
public class ExpressionPagerAdapter extends PagerAdapter {
    private final List<View> views;

    public ExpressionPagerAdapter(List<View> views) {
        this.views = views;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A view can have only one parent, so it is detached from any earlier container before it
        // is added again.
        View view = views.get(position);
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        // an emoji page (EmojiView) carries its spanned text in its tag until it is shown
        if (view instanceof TextView && view.getTag() instanceof CharSequence && ((TextView) view).length() == 0) {
            ((TextView) view).setText((CharSequence) view.getTag());
        }
        // Returning the view itself as the page key is what lets isViewFromObject compare by
        // identity.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
