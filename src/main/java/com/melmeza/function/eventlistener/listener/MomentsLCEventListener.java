/*
 * Stores every like or comment event as a moments message. The moments unread count in the
 * "settings" group goes up by one only when the actor is someone else.
 */
package com.melmeza.function.eventlistener.listener;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.EchatAppUtil;
import com.melmeza.function.dis.EMRedFlagEvent;
import com.melmeza.function.dis.RedFlagEventMgr;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.moments.FeedMessageServices;

/**
 * 同事圈点赞、评论通知：存为同事圈消息，别人的操作给同事圈未读消息数加一
 */
public class MomentsLCEventListener implements RhEventListener {

    @Override
    public void onEvent(String type, Bean datas) {
        FeedMessageServices feedMessageServices = new FeedMessageServices(EchatAppUtil.getAppContext());
        // 同一人对同一动态重复点赞只记一次
        if (feedMessageServices.checkExists(datas)) return;
        feedMessageServices.save(datas);

        // The store and duplicate check come first, so the user's own actions are still saved as
        // messages but never counted.
        String from = datas.getBean("from").getStr("id");
        if (from.equals(EMSessionManager.getUserCode())) return;
        // Counts accumulate: with 4 already unread this saves 5. With no earlier event the count
        // starts at 1.
        int unread = 1;
        EMRedFlagEvent oldEvent = RedFlagEventMgr.instance().find(RedFlagEventMgr.MOMENTS_CODE);
        if (oldEvent != null) {
            unread = unread + oldEvent.getUnread();
        }
        EMRedFlagEvent redFlagEvent = new EMRedFlagEvent();
        redFlagEvent.setAppCode(RedFlagEventMgr.MOMENTS_CODE);
        redFlagEvent.setUnread(unread);
        RedFlagEventMgr.instance().save(redFlagEvent, "settings");
    }
}
