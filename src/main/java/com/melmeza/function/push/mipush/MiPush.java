/*
 * Connects the app to MiPushClient. registerPush registers only from the main process and routes
 * SDK logging to Logcat, initPushArgument binds the logged-in user code as an alias, and clear
 * unbinds every alias. getInfo reports a fixed type with an empty token.
 */
package com.melmeza.function.push.mipush;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.melmeza.base.bean.Lang;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.EchatAppUtil;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.push.PushInterface;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

public class MiPush implements PushInterface {
    private static final String TAG = "mipush";

    @Override
    public void registerPush() {
        //只在主进程中注册push服务
        if (shouldInit()) {
            // Registration runs only when shouldInit finds that this process is the one named
            // after the package; secondary processes skip it.
            MiPushClient.registerPush(EchatAppUtil.getAppContext(), "YOUR_MI_APP_ID", "YOUR_MI_APP_KEY");
        }

        LoggerInterface newLogger = new LoggerInterface() {

            @Override
            public void setTag(String tag) {
                // ignore
            }

            @Override
            public void log(String content, Throwable t) {
                Log.d(TAG, content, t);
            }

            @Override
            public void log(String content) {
                Log.d(TAG, content);
            }
        };
        // The logger is installed in every process, whether or not registration ran.
        Logger.setLogger(EchatAppUtil.getAppContext(), newLogger);

    }

    @Override
    public void initPushArgument() {
        //初始化push推送服务
        List<String> nowAlias = MiPushClient.getAllAlias(EchatAppUtil.getAppContext());
        // The aliases bound before this call are logged so the later check can be traced.
        EMLog.i(TAG, "绑定前的Alias---" + Lang.arrayJoin(nowAlias));

        //别名尚未绑定时才进行设置
        if(!nowAlias.contains(EMSessionManager.getUserCode())) {
            // Setting is skipped when the alias list already holds the user code, so repeated
            // calls do not bind it again.
            MiPushClient.setAlias(EchatAppUtil.getAppContext(), EMSessionManager.getUserCode(), null);
        }
    }

    @Override
    public void clear() {
        //逐个清除所有的Alias
        List<String> allAlias = MiPushClient.getAllAlias(EchatAppUtil.getAppContext());
        for (String Alias : allAlias) {
            // Every alias currently bound is unset, not only the user code.
            MiPushClient.unsetAlias(EchatAppUtil.getAppContext(), Alias, null);
        }
    }

    @Override
    public PushInfo getInfo() {
        PushInfo pushInfo = new PushInfo();
        pushInfo.token = "";
        pushInfo.type = "xiaomi.android";
        return pushInfo;
    }

    /**
     * Matches the current pid against the running processes and returns true only if that
     * process's name equals the package name; a null process list counts as not main.
     */
    private boolean shouldInit() {
        ActivityManager am = ((ActivityManager)EchatAppUtil.getAppContext().getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = EchatAppUtil.getAppContext().getPackageName();
        int myPid = android.os.Process.myPid();
        if (processInfos == null) return false;
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }
}
