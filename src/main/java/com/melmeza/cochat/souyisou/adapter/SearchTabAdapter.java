/*
 * Gives the ViewPager one blank page for each entry in titles, so the swipe positions and page
 * count match the tabs; the Beans themselves are never read here.
 */
package com.melmeza.cochat.souyisou.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.melmeza.base.bean.Bean;

import java.util.List;

/**
 * One empty page per search tab: the pager only carries the tab position for the indicator; the
 * results of the selected tab show in the list below it.
 */
public class SearchTabAdapter extends PagerAdapter {
    /**
     * Only its size is used; it is held by reference, so a change in size must be followed by
     * notifyDataSetChanged on this adapter.
     */
    private final List<Bean> titles;

    public SearchTabAdapter(List<Bean> titles) {
        this.titles = titles;
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // An empty View is added and returned as the page key, and destroyItem removes that same
        // view.
        View page = new View(container.getContext());
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
