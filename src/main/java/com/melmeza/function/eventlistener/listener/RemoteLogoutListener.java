/*
 * Receives the remote logout event and only writes its payload to the debug log.
 */
package com.melmeza.function.eventlistener.listener;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.log.EMLog;

/**
 * 远程下线
 */
public class RemoteLogoutListener extends AbstractRhEventListener {

    public static final String EVENT_NAME = "REMOTE_LOGOUT";

    @Override
    public void onEvent(Bean datas) {

        EMLog.d(logTag,datas.toString());

    }
}
