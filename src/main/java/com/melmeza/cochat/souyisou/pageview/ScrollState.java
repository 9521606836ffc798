package com.melmeza.cochat.souyisou.pageview;

/**
 * desc     : 页面滚动状态
 */
public interface ScrollState {

    /**
     * The pager is in an idle, settled state. The current page is fully in view and no animation is in progress.
     * 静止状态，一般为滚动开始和结束的标志
     */
    int SCROLL_STATE_IDLE = 0;

    /**
     * The pager is currently being dragged by the user.
     * 拖拽状态，用户手动拖拽的标志
     */
    int SCROLL_STATE_DRAGGING = 1;

    /**
     * The pager is in the process of settling to a final position.
     * 自动滚动状态，寻找一个点停止
     */
    int SCROLL_STATE_SETTLING = 2;
}
