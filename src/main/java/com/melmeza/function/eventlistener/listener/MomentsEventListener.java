/*
 * Marks the moments entry with a red flag in the "settings" group when another user posts. The
 * saved flag carries the poster's code and the event time.
 */
package com.melmeza.function.eventlistener.listener;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.log.EMLog;
import com.melmeza.function.dis.RedFlagEventMgr;
import com.melmeza.function.em.EMSessionManager;

/**
 * 同事圈新动态通知：别人发了新动态时给同事圈加红点并记下发布人（"我的"页显示其头像）
 */
public class MomentsEventListener implements RhEventListener {

    @Override
    public void onEvent(String type, Bean datas) {
        EMLog.d("MomentsEventListener", type + ":" + datas.toString());
        String from = datas.getBean("from").getStr("id");
        // 自己发布的动态不提示
        if (from.equals(EMSessionManager.getUserCode())) return;
        Bean bean = new Bean();
        bean.set("APP_CODE", RedFlagEventMgr.MOMENTS_CODE);
        bean.set("RED_FLAG", 1);
        bean.set("USER_CODE", from);
        // The event time is kept with the flag; a missing timeMillis is stored as whatever getLong
        // returns.
        bean.set("TIME", datas.getLong("timeMillis"));
        // Saving again replaces the flag, so the latest poster and time are the ones kept.
        RedFlagEventMgr.instance().save(bean, "settings");
    }
}
