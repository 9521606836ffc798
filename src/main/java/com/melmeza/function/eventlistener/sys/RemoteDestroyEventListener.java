/*
 * Forwards a remote-destroy event to ServiceContext.remoteDestroy() and does not read the event
 * payload.
 */
package com.melmeza.function.eventlistener.sys;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.services.ServiceContext;
import com.melmeza.function.eventlistener.listener.AbstractRhEventListener;

/**
 * 远程销毁事件监听
 *
 */
public class RemoteDestroyEventListener extends AbstractRhEventListener
{
    public static final String EVENT_NAME = "REMOTE_DESTORY";
    @Override
    public void onEvent(Bean datas)
    {
        ServiceContext.remoteDestroy();
    }

}
