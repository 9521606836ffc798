/*
 * CommonNavigator calls getCount on each build, then getTitleView once for each index from 0, then
 * getIndicator once.
 */
package com.melmeza.cochat.souyisou.adapter;

import android.content.Context;

import com.melmeza.cochat.souyisou.pageview.IPagerIndicator;
import com.melmeza.cochat.souyisou.pageview.IPagerTitleView;

/**
 * Supplies a CommonNavigator: how many tabs, the title view of each, and the indicator.
 */
public abstract class CommonNavigatorAdapter {

    public abstract int getCount();

    public abstract IPagerTitleView getTitleView(Context context, int index);

    public abstract IPagerIndicator getIndicator(Context context);
}
