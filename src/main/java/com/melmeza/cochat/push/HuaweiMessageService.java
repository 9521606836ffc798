/*
 * Handles Huawei HMS push callbacks: it turns data messages into status-bar notifications while
 * the app is in the background, and it keeps the stored push token current. onMessageReceived
 * reads the title, content and message id from the data map. It stops when the app is in the
 * foreground or the local copy of the message is already read; otherwise it bumps the badge, shows
 * a text notification and plays the sound/vibration alert. onNewToken passes non-empty tokens to
 * refreshedTokenToServer, which saves them and forces a chat reconnect only when the token
 * changed.
 */
package com.melmeza.cochat.push;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.SharedKeyValueMgr;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.notify.EMNotifier;
import com.melmeza.cochat.ui.EChatApp;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.uploadlog.BadgerManeger;
import com.melmeza.function.em.EMChat;
import com.melmeza.function.em.EMChatManager;
import com.melmeza.function.em.EMMessage;

import java.util.Map;
import java.util.Random;

public class HuaweiMessageService extends HmsMessageService {

    private String TAG = "HuaweiMessageService";
    private Context context;

    public HuaweiMessageService(){
        // The application context is captured once here and reused by onMessageReceived for the
        // background check and the text notification.
        context= EChatApp.applicationContext;
    }
    /**
     * 收到服务器推送的透传消息，应用在后台时显示在通知栏
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Map<String,String> data=remoteMessage.getDataOfMap();

        String from=data.get("from");
        String notification_title=data.get("passthrough_title");
        String notification_content=data.get("passthrough_content");
        if(StringUtils.isEmpty(notification_content)){
            notification_content = "  ";
        }

        if(StringUtils.isEmpty(notification_content) || StringUtils.isEmpty(notification_title)){
            return;
        }
        boolean isInBackground = BaseActivity.isBackground(context);
        if (!isInBackground) {//如果应用在前台就不算了
            return;
        }
        // A null result from the lookup (message not held locally) does not block the
        // notification; only a message found and marked read does.
        String msgId = data.get("msg_id");
        EMMessage emMessage = EMChatManager.getMsgOnMsgId(msgId);
        if (null != emMessage) {
            if (emMessage.isRead()) { //消息已经读了就不再通知
                return;
            }
        }
        String pushType=data.get("pushType");
        String openlink=data.get("openLink");
        String messageType=data.get("messageType");
        String apiUrl=data.get("apiUrl");
        String fileId=data.get("fileId");
        String fileName=data.get("fileName");
        // Any exception from the badge or notifier calls is caught and logged under the "mipush"
        // tag, so a failed notification never escapes the push callback.
        try {
            BadgerManeger.upDateBadgerWithNoti();
            Random random = new Random();
            // The id is the sender plus a random int, e.g. from "u1" and nextInt -5 give "u1-5",
            // so repeated pushes from one sender get separate entries; a missing sender yields
            // "null" plus the number.
            String id = from + String.valueOf(random.nextInt()); //生成唯一Id
            EMNotifier.getInstance(context).notifyText(notification_title,notification_content,id);//通知栏通知
            EMNotifier.getInstance(EChatApp.getInstance()).notifyOnNewMsg();//声音震动通知
        }catch (Exception e){
            EMLog.i("mipush",e.toString());
        }
        Log.e(TAG, "onMessageReceived: ======"+notification_title);
    }

    /**
     * 重置Token
     */
    @Override
    public void onNewToken(String token) {
        if (TextUtils.isEmpty(token)) {
            Log.e(TAG, "HuaWei Token 为空");
            return;
        }else {
            refreshedTokenToServer(token);
        }
    }

    /*
     * 保存新的token，token有变化时重新连接
     */
    private void refreshedTokenToServer(String token) {
        Log.i(TAG,"sending token to server. token:" + token);

        // The stored token defaults to "" under the "huawei.android" key. A first token or a
        // different one is saved and triggers forceConnection; an identical token leaves storage
        // and the connection untouched.
        String myToken= SharedKeyValueMgr.getValue("huawei.android", "");
        if(StringUtils.isNotEmpty(myToken)){
            if(!token.equals(myToken)){
                SharedKeyValueMgr.saveValue("huawei.android", token);
                EMChat.getInstance().forceConnection();
            }
        }else{
            SharedKeyValueMgr.saveValue("huawei.android", token);
            EMChat.getInstance().forceConnection();
        }
    }
}
