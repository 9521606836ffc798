/*
 * Adds the four edges of a title view's content rectangle to the title-view callbacks.
 */
package com.melmeza.cochat.souyisou.pageview;

/**
 * desc   : 对外部提供标题视图的外围矩形
 */

public interface IMeasurablePagerTitleView extends IPagerTitleView {
    int getContentLeft();

    int getContentTop();

    int getContentRight();

    int getContentBottom();
}
