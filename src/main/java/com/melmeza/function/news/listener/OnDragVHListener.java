package com.melmeza.function.news.listener;

/**
 * Comment: item选中和完成的回调接口
 */

public interface OnDragVHListener {

    /**
     * Item被选中时候回调
     */
    void onItemSelected();


    /**
     * Item取消选中
     */
    void onItemFinish();

}
