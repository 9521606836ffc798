package com.melmeza.function.news.listener;

/**
 * Comment: 当ItemTouchHelper滑动了Item的时候回调这个接口
 */

/**
 * 当ItemTouchHelper滑动了Item的时候回调这个接口
 */
public interface OnItemMoveListener {

    /**
     * 当ItemTouchHelper滑动了Item的时候回调这个方法
     * 同时要做的是在这个接口中将Adapter和数据进行相应的更新移动
     *
     * @param fromPosition 开始位置
     * @param toPosition   结束位置
     */
    void onItemMove(int fromPosition, int toPosition);
}
