/*
 * Re-fetches the friend list from the server when a reload event arrives. Only after a successful
 * fetch does it flag EMContactManager for a refresh and tell the friend screens, so they never
 * reload stale data. A failed fetch is only logged.
 */
package com.melmeza.function.eventlistener.listener;

import android.content.Intent;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.EchatAppUtil;
import com.melmeza.function.em.EMContactManager;
import com.melmeza.function.user.manager.NewFriendsMgr;

/**
 * 好友刷新通知：从服务器同步好友后通知好友列表刷新
 */
public class FriendReloadListener extends AbstractRhEventListener {

    private static final String BROADCAST_REFRESH_FRIENDS = "refresh_friends";

    @Override
    public void onEvent(Bean datas) {
        NewFriendsMgr.queryFriend(new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                // The flag is set before the broadcast, so a screen that reacts to the broadcast
                // already sees needRefresh.
                EMContactManager.needRefresh = true;
                sendFriendReloadBroadcast();
            }

            @Override
            public void onError(OutBean outBean) {
                EMLog.e(logTag, outBean.getRealErrorMsg());
            }
        });
    }

    /**
     * Public so that other code can trigger the same friend-list refresh without a server fetch.
     */
    public static void sendFriendReloadBroadcast() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_REFRESH_FRIENDS);
        EchatAppUtil.getAppContext().sendBroadcast(intent);
    }
}
