/*
 * Applies read-receipt updates: for an updateStatus event it lowers a message's unread count in
 * the cached conversation and in MessageDao, then schedules a broadcast naming the chatter. The
 * chatter is the group id for group messages, otherwise the sender's full id, and events from the
 * current user's own id are dropped. Broadcasts come from a lazily started HandlerThread; chatter
 * is a field read when the delayed message fires, so a later event can change which chatter that
 * broadcast carries.
 */
package com.melmeza.function.eventlistener.listener;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.EchatAppUtil;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.function.dao.MessageDao;
import com.melmeza.function.em.EMConversation;
import com.melmeza.function.em.EMConversationManager;
import com.melmeza.function.em.EMMessage;
import com.melmeza.function.em.EMSessionManager;

import java.util.List;

/**
 * 消息状态更新
 */
public class UpdateMsgStatusLIstener implements RhEventListener {
    private HandlerThread handlerThread;
    private Handler mHandler;
    public static final String EVENT_NAME = "updateStatus";
    public static final String ACTION_UPDATE_MSG_STATUS = "ACTION_UPDATE_MSG_STATUS";
    private String chatter = "";
    private long flag = 0L;

    @Override
    public void onEvent(String type, Bean datas) {
        if (EVENT_NAME.equals(type)) {
            Bean data = datas.getBean("datas");
            int unreadCount = Integer.parseInt(data.getStr("unreadCount"));
            String msgServerId = data.getStr("msgId");
            String groupFullId = data.getStr("groupFullId");
            if (StringUtils.isEmpty(groupFullId)) {
                chatter = datas.getBean("from").getStr("fullId");
                if (chatter.equals(IDUtils.getFullId(EMSessionManager.getUserCode(), IDUtils.IDType.TYPE_USER))) {
                    return;
                }
            } else {
                chatter = groupFullId;
            }

            EMConversation conversation = EMConversationManager.getInstance().getConversation(chatter);
            List<EMMessage> messageList = conversation.getAllMessages();
            EMMessage msg = null;
            // Stops at the first matching server id; the cached count is only lowered, e.g. 3
            // becomes 2 when the event says 2, while 1 stays 1.
            for (EMMessage message : messageList) {
                if (!StringUtils.isEmpty(message.getServerMessageId()) && message.getServerMessageId().equals(msgServerId)) {
                    if (message.getUnread_count() >= unreadCount) {
                        message.setUnread_count(unreadCount);
                        msg = message;
                    }
                    break;
                }
            }
            if (msg != null) {
                if (msg.getUnread_count() >= unreadCount) {
                    MessageDao messageDao = new MessageDao(EchatAppUtil.getAppContext());
                    messageDao.updateUnreadCount(msgServerId, unreadCount);
                }
            } else {
                // Reached when no cached message was lowered, including a cached one whose count
                // was already below unreadCount; the database row is still written with
                // unreadCount.
                MessageDao messageDao = new MessageDao(EchatAppUtil.getAppContext());
                messageDao.updateUnreadCount(msgServerId, unreadCount);
            }
            // Created on the first event only and kept for later events.
            if (handlerThread == null) {
                handlerThread = new HandlerThread(ACTION_UPDATE_MSG_STATUS);
                handlerThread.start();
                mHandler = new Handler(handlerThread.getLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        Intent intent = new Intent(ACTION_UPDATE_MSG_STATUS);
                        intent.putExtra("chatter", chatter);
                        EchatAppUtil.getAppContext().sendBroadcast(intent);
                    }
                };
            }
            // debounce the status broadcast to at most one per 100 ms
            if (!mHandler.hasMessages(1) || System.currentTimeMillis() - flag >= 100) {
                // A burst collapses into one broadcast: events at 0 ms and 50 ms schedule a single
                // message that fires near 100 ms.
                mHandler.removeMessages(1);
                mHandler.sendEmptyMessageDelayed(1, 100);
                flag = System.currentTimeMillis();
            }

        }
    }
}
