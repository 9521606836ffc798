/*
 * Saves an app's red-flag data to the "discovery" group whenever the long-connection event names
 * an app.
 */
package com.melmeza.function.eventlistener.listener;

import com.melmeza.base.bean.Bean;
import com.melmeza.function.dis.RedFlagEventMgr;

/**
 * 应用红点通知：datas 为应用的红点数据（APP_CODE、UNREAD、RED_FLAG、CONTENT），保存到工作台红点
 */
public class AppRedFlagEventListener extends AbstractRhEventListener {

    @Override
    public void onEvent(Bean datas) {
        // Without an APP_CODE there is no key to save the flag under, so the event is dropped.
        if (datas == null || datas.isEmpty("APP_CODE")) return;
        RedFlagEventMgr.instance().save(datas, "discovery");
    }
}
