/*
 * A single static method that adds a listener to the pager and forwards each page event to the
 * indicator unchanged. Every call adds another listener and nothing removes it, so binding the
 * same pair twice delivers each event twice.
 */
package com.melmeza.cochat.souyisou.pageview;

import android.support.v4.view.ViewPager;

/**
 * Ties a MagicIndicator to a ViewPager: the pager's page events go to the indicator.
 */
public class ViewPagerHelper {

    public static void bind(final MagicIndicator magicIndicator, ViewPager viewPager) {
        // The listener keeps a reference to the indicator for as long as the pager holds the
        // listener.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                magicIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                magicIndicator.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                magicIndicator.onPageScrollStateChanged(state);
            }
        });
    }
}
