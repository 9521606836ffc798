/*
 * Handles a new-friend push event off the caller's thread: it parses the JSON in _DATA, ignores
 * events about the current user, stores the sender as a contact and through UserDao, updates the
 * new-friend notification, then broadcasts echat.broadcast.new_friends so screens can refresh. The
 * contact lookup runs before the save, so the relation as it stood before this event decides how
 * the notification changes.
 */
package com.melmeza.function.eventlistener.listener;

import android.content.Intent;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.EchatAppUtil;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.task.RhTask;
import com.melmeza.function.dao.UserDao;
import com.melmeza.function.domain.User;
import com.melmeza.function.em.EMContactManager;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.user.FriendsTaskHelper;
import com.melmeza.function.user.manager.NewFriendsMgr;

/**
 * 新好友通知
 */
public class NewFriendsListener extends AbstractRhEventListener {
    private static final String TAG = "NewFriendsListener";
    public static final String EVENT_NAME = "NEW_FRIEND";

    @Override
    public void onEvent(Bean datas) {
        // DATA_ID must be present but is never read afterward; only _DATA is parsed.
        if (datas == null || datas.isEmpty("DATA_ID") || datas.isEmpty("_DATA")) return;
        // The work is queued as an RhTask of type NEW_FRIEND, so onEvent returns before anything
        // is saved.
        FriendsTaskHelper.execute(new RhTask() {
            @Override
            public void execute() {
                try {
                    String strData = datas.getStr("_DATA");
                    Bean data = JsonUtils.toBean(strData);
                    if (data.isEmpty("USER_CODE")) return;
                    if (data.getStr("USER_CODE").equals(EMSessionManager.getUserCode()))
                        return;
                    data.set("UNREAD", 1);
                    // Looked up before saveToLocal so the earlier relation, not the one just
                    // saved, picks refreshNotify or appendNotify below.
                    User user = EMContactManager.getContact(data.getStr("USER_CODE"));
                    EMContactManager.saveToLocal(data);
                    // UserDao receives the same bean, carrying UNREAD 1 and FRIEND_USER_CODE
                    // copied from USER_CODE.
                    data.set("FRIEND_USER_CODE", data.getStr("USER_CODE"));
                    new UserDao().save(data);
                    // 3 marks a deleted friend relation
                    if (user == null || user.getUfFlag() == 3) {
                        NewFriendsMgr.refreshNotify(data.getStr("USER_CODE"), data.getStr("USER_NAME"), data.getStr("APPLY_MSG"));
                    } else {
                        NewFriendsMgr.appendNotify(data.getStr("USER_CODE"), data.getStr("USER_NAME"), data.getStr("APPLY_MSG"));
                    }
                    Intent intent = new Intent();
                    intent.setAction("echat.broadcast.new_friends");
                    EchatAppUtil.getAppContext().sendBroadcast(intent);
                } catch (Exception e) {
                    // Any failure, such as malformed JSON, is logged and skips the remaining
                    // steps, including the broadcast.
                    EMLog.e(TAG, e.getMessage(), e);
                }
            }

            @Override
            public void afterQueueIsEmpty() {

            }

            @Override
            public String getType() {
                return EVENT_NAME;
            }
        });

    }
}
