package com.melmeza.function.eventlistener.listener;

import android.content.Intent;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.utils.EchatAppUtil;

/**
 * 待办刷新通知
 */
public class TodoReloadListener extends AbstractRhEventListener {


    public static final String EVENT_NAME = "TODO_RELOAD";

    public static final String BROADCAST_TODO_RELOAD = "BROADCAST_TODO_RELOAD";

    public static final String BROADCAST_TODO_DAIYUE = "BROADCAST_TODO_DAIYUE";

    @Override
    public void onEvent(final Bean datas) {

    }

    /**
     * Errors are ignored, so a failed command sends no reload broadcast.
     */
    CmdCallback mCallback = new CmdCallback() {
        @Override
        public void onSuccess(OutBean outBean) {
            sendFriendReloadBroadcast();
        }

        @Override
        public void onError(OutBean outBean) {

        }
    };

    /**
     * Static, so the reload can be triggered without a listener instance.
     */
    public static void sendFriendReloadBroadcast() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_TODO_RELOAD);
        EchatAppUtil.getAppContext().sendBroadcast(intent);
    }
}
