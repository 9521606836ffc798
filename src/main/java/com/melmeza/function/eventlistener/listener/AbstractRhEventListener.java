/*
 * Adapts the two-argument listener callback to a one-argument one, so subclasses never see the
 * event type.
 */
package com.melmeza.function.eventlistener.listener;

import com.melmeza.base.bean.Bean;

/**
 * 长连接事件监听基类：事件的 datas 内容交给 onEvent(Bean)
 */
public abstract class AbstractRhEventListener implements RhEventListener {

    /**
     * Taken from the runtime class, so each subclass logs under its own name.
     */
    protected String logTag = getClass().getSimpleName();

    @Override
    public void onEvent(String type, Bean datas) {
        onEvent(datas.getBean("datas"));
    }

    public abstract void onEvent(Bean datas);
}
