package com.melmeza.cochat.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.melmeza.base.log.EMLog;
import com.melmeza.cochat.ui.activity.ActivityManager;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.ui.activity.MainActivity;
import com.melmeza.function.em.DemoHXSDKHelper;
import com.melmeza.function.em.EMChat;
import com.melmeza.function.eventlistener.LongConnection;
import com.melmeza.function.utils.ScreenUtils;

/**
 * Message codes: connectionCode disconnects, connectionCode2 ensures a connection, connectionLogin
 * logs in again or reconnects, keepAlive marks the app inited, exit exits the process,
 * updateOffTime schedules connectionCode and exit. Any other code needs a String obj.
 */
public class EchatAppDemoHandler extends Handler {

    private Context context;

    public EchatAppDemoHandler(Context context) {
        this.context = context;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case BaseActivity.connectionCode:
                EMLog.i("melmeza", "断开长连接");
                LongConnection.getInstance().disconnect();
                break;
            case BaseActivity.connectionCode2:
                EMChat.getInstance().ensureConnection();
                break;
            case BaseActivity.connectionLogin:
                if (LongConnection.getInstance().isConnected()) {
                    LongConnection.getInstance().loginV17();
                } else {
                    EMChat.getInstance().ensureConnection();
                }
                break;
            case BaseActivity.keepAlive:
                EMChat.getInstance().setAppInited();
                break;
            case BaseActivity.exit:
                ActivityManager.getInstance().exit();
                // All activities are finished before the process is killed.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);

                break;
            case BaseActivity.updateOffTime:
                if (DemoHXSDKHelper.getInstance().isLogined()) {
                    ScreenUtils.updateOffTime();
                }
                // Both messages go to the app-wide handler and nothing here removes them. Staying
                // alive requires removing connectionCode and exit before they fire.
                EchatAppDemoHandler handler = EChatApp.getHandler();
                // schedule disconnect and process exit
                handler.sendEmptyMessageDelayed(BaseActivity.connectionCode, EChatApp.howlongtofinish);
                handler.sendEmptyMessageDelayed(BaseActivity.exit, EChatApp.howlongtofinish);
                break;
            default:
                // A null or non-String obj throws here. Only "push" messages open MainActivity.
                // NEW_TASK is required because context is not an Activity.
                String str = (String) msg.obj;
                Log.e("dd", "message is arrive application:" + str);
                if (!str.startsWith("push")) {
                    return;
                }
                Intent intent = new Intent(context, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                break;
        }
    }
}
