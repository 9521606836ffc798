// Stand-in for ViewPagerIndicator (com.viewpagerindicator.library.PageIndicator): a view that follows a ViewPager.
package com.viewpagerindicator.library;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {
    void setViewPager(ViewPager view);

    void setCurrentItem(int item);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
