// Stand-in for ViewPagerIndicator (com.viewpagerindicator.library.IconPagerAdapter): a pager adapter that gives an
// icon for each page.
package com.viewpagerindicator.library;

public interface IconPagerAdapter {
    int getIconResId(int index);

    int getCount();
}
