/*
 * Listens for TAGS events and reports CC_ADDRESS_TAG as its server id through AbsTag; payloads are
 * not processed here.
 */
package com.melmeza.function.eventlistener.listener;

import com.melmeza.base.bean.Bean;
import com.melmeza.function.tag.AbsTag;

/**
 * 标签接口回调类
 */
public class TagEventListener extends AbstractRhEventListener implements AbsTag{


    public static final String EVENT_NAME = "TAGS";


    @Override
    public void onEvent(Bean datas) {
        if (datas == null) return;
    }


    @Override
    public String getServerId() {
        return "CC_ADDRESS_TAG";
    }
}
