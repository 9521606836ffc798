package com.melmeza.cochat.souyisou.pageview;

/**
 * desc   : 导航器接口,它负责滑动指示器的弹出与收缩等
 */
public interface IPagerNavigator {

    /**
     * 由 MagicIndicator 回调，将 ViewPager 的 onPageScrolled 数据回传，参见 {@link ViewPager#setOnPageChangeListener}。这里用于同步数据
     *
     * @param position             当前页面，及你选中的页面
     * @param positionOffset       当前页面的偏移百分比
     * @param positionOffsetPixels 当前页面的偏移像素
     */
    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);


    /**
     * 由 MagicIndicator 回调，将 ViewPager 的 onPageScrollStateChanged 数据回传，参见 {@link ViewPager#setOnPageChangeListener}。这里用于同步数据
     *
     * @param state 滚动状态： {@link ScrollState#SCROLL_STATE_IDLE}, {@link ScrollState#SCROLL_STATE_DRAGGING}, {@link ScrollState#SCROLL_STATE_SETTLING}
     */
    void onPageScrollStateChanged(int state);


    /**
     * 由 MagicIndicator 回调，将 ViewPager 的 onPageSelected 数据回传，参见 {@link ViewPager#setOnPageChangeListener}。这里用于同步数据
     *
     * @param position 当前选中的页面
     */
    void onPageSelected(int position);


    /**
     * 当MagicIndicator归属的View被添加到Window上时回调，比如ViewPager被onResume时、Fragment的onResume时，这里可准备一些数据
     */
    void onAttachToMagicIndicator();


    /**
     * 当MagicIndicator归属的View从Window上脱离时回调，比如ViewPager被onPause时、Fragment的onPause时，这里可回收一些数据
     */
    void onDetachFromMagicIndicator();


    /**
     * 数据源准备就绪后，由该方法回调给导航器。注意与 IPagerIndicator 中的同名方法区分
     * <p>
     * 主要用于用户指示器布局初始化，这要放在 onPageSelected()之后完成，考虑要在标题视图的外围矩形准备好之后才可以 后续使用 ViewPager 数据源有变化，则调用notifyDataSetChanged()
     */
    void notifyDataSetChanged();
}
