package com.melmeza.cochat.souyisou.pageview;

/**
 * desc   : <p>
 * 每一个标题对应一个 IPagerTitleView。例如: TextView, ImageView
 */
public interface IPagerTitleView {

    /**
     * 已经离开就该变成未选中状态
     *
     * @param index        导航器上的位置
     * @param totalCount   导航器上的总项数
     * @param leavePercent 当前项被离开的百分比，0.0为完全选中，1.0为完全离开。
     * @param leftToRight  true：从左到右离开；false：从右往左离开
     */
    void onLeave(int index, int totalCount, float leavePercent, boolean leftToRight);


    /**
     * 准备进入时为选中状态做动画
     *
     * @param index        导航器上的位置
     * @param totalCount   导航器上的总项数
     * @param enterPercent 当前项被进入的百分比，0.0表示完全未进入，1.0表示完全选中
     * @param leftToRight  true：从左边进入；false：从右边进入
     */
    void onEnter(int index, int totalCount, float enterPercent, boolean leftToRight);


    /**
     * 已经选中变成未选中状态
     * @param index      导航器上的位置
     * @param totalCount 导航器上的总项数
     */
    void onDeselected(int index, int totalCount);


    /**
     * 完全被选中时调用
     * @param index      导航器上的位置
     * @param totalCount 导航器上的总项数
     */
    void onSelected(int index, int totalCount);
}
