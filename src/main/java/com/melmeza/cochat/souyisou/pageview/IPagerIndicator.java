package com.melmeza.cochat.souyisou.pageview;

import java.util.List;

/**
 * desc   : 滑动指示器的外观接口
 */
public interface IPagerIndicator {

    /**
     * 由 MagicIndicator 回调，将 ViewPager 的 onPageScrolled 数据回传
     *
     * @param position             当前页面，及你选中的页面
     * @param positionOffset       当前页面的偏移百分比
     * @param positionOffsetPixels 当前页面的偏移像素
     */
    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);


    /**
     * 由 MagicIndicator 回调，将 ViewPager 的 onPageScrollStateChanged 数据回传
     *
     * @param state 滚动状态： {@link ScrollState#SCROLL_STATE_IDLE}, {@link ScrollState#SCROLL_STATE_DRAGGING}, {@link ScrollState#SCROLL_STATE_SETTLING}
     */
    void onPageScrollStateChanged(int state);


    /**
     * 由 MagicIndicator 回调，将 ViewPager 的 onPageSelected 数据回传
     *
     * @param position 当前选中的页面
     */
    void onPageSelected(int position);


    /**
     * 数据源准备就绪后，由该方法回调给指示器。注意与 IPagerNavigator 中的同名方法区分
     * <p>
     * 这里带有的参数正是用户设置页面切换的必要数据，指示器中经常用到。比如标题导航中的 content_left 等。
     */
    void onPositionDataProvide(List<PositionData> dataList);
}
