/*
 * Background service that registers the push channel when it is created. On every start it binds
 * the push arguments for a logged-in user and asks EMChat to keep the long connection up. When it
 * is destroyed it closes that connection. All push calls go through PushFactory, so they always
 * reach the same channel instance.
 */
package com.melmeza.function.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.function.em.EMChat;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.eventlistener.LongConnection;
import com.melmeza.function.push.PushFactory;
import com.melmeza.function.push.PushInterface;

/**
 * 后台核心服务：登录后（或开机时）注册推送并保持长连接，服务停止（退出登录）时断开长连接
 */
public class CoreService extends Service {

    private static final String TAG = "CoreService";

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs once for each service instance, so the channel is registered once, not on
        // every start.
        PushFactory.createPush().registerPush();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service that the system restarts receives a null intent, which is why the
        // reason is read only when the intent exists.
        String reason = intent == null ? null : intent.getStringExtra("reason");
        EMLog.d(TAG, "core service start, reason:" + reason);
        // 已登录时绑定推送别名并确保长连接，未登录时 ensureConnection 不做任何事
        if (StringUtils.isNotEmpty(EMSessionManager.getUserCode())) {
            PushInterface push = PushFactory.createPush();
            push.initPushArgument();
        }
        EMChat.getInstance().ensureConnection();
        // START_STICKY makes the system restart the service after it has been killed, so the
        // connection comes back without a new start request.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        EMLog.d(TAG, "core service stop");
        // The connection is closed before super.onDestroy so that it does not outlive the service.
        LongConnection.getInstance().disconnect();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
