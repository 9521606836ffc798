/*
 * Reacts to system events by logging each one and then acting only on error events with code 402
 * that another device sent. For such an event it picks the message text, posts it with the device
 * name on the default EventBus, and then sends the app to its main screen through
 * EchatAppUtil.gotoMain.
 */
package com.melmeza.function.eventlistener.sys;

import android.text.TextUtils;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.EventbusBean;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.ServiceContext;
import com.melmeza.base.utils.EchatAppUtil;
import com.melmeza.function.eventlistener.listener.AbstractRhEventListener;

import org.greenrobot.eventbus.EventBus;

public class SystemEventListener extends AbstractRhEventListener
{

    private static final String TAG = "SystemEventListener";

    public static final String EVENT_NAME = "system";

    /**
     * 错误event code
     */
    private static final int ERROR_LOGOUT = 402;

    @Override
    public void onEvent(Bean event)
    {

        if (event == null)
            return;


        EMLog.d(TAG, event.toString());
        // Events of any type other than "error" are logged but otherwise ignored.
        if (event.equals("type", "error"))
        {
            int code = event.getInt("code");
            if (code != ERROR_LOGOUT)
                return;

            // 本设备自身的事件不作处理
            if (event.equals("deviceId", ServiceContext.getUUID()))
                return;

            String message = event.getStr("message");
            // 消息内容可能以 "message:" 为键下发
            if (TextUtils.isEmpty(message))
            {
                // The text is read from the "message:" key only when the "message" key is empty.
                message = event.getStr("message:");
            }

            // The bean sets showMsg to true and carries the same message and deviceName that are
            // passed to gotoMain below.
            Bean b = new Bean();
            b.setBoolean("showMsg", true);
            b.set("message", message);
            b.set("deviceName", event.getStr("deviceName"));
            EventbusBean eventbean = new EventbusBean();
            eventbean.setBean(b);
            EventBus.getDefault().post(eventbean);

            EchatAppUtil.gotoMain(null, true, message, event.getStr("deviceName"), true);
        }
    }
}
