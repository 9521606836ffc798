/*
 * Receives Xiaomi MiPush callbacks for pass-through messages, notification arrival and clicks, and
 * command results. Pass-through and arrival messages are dropped unless their alias equals the
 * current user code. Pass-through content is shown as a status-bar notification only while the app
 * is in the background; arrival triggers only the sound/vibration alert, and only in the
 * foreground. onCommandResult records the arguments of each successful command in instance fields.
 * After registration it unbinds every alias that is not the current user's and binds the current
 * user, so pushes target one account. Both command callbacks schedule cancleNUll on the app
 * handler after 50 ms.
 */
package com.melmeza.cochat.push;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.melmeza.base.R;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.notify.EMNotifier;
import com.melmeza.cochat.ui.EChatApp;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.uploadlog.BadgerManeger;
import com.melmeza.function.em.EMSessionManager;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class OnMiPushMessageReceiver extends PushMessageReceiver {


    /**
     * Text of the last command result, overwritten on every onCommandResult call and logged at its
     * end.
     */
    String log;
    private String mRegId;
    private String mAlias;
    private String mTopic;
    private String mAccount;
    private String mStartTime;
    private String mEndTime;

    public static final String TOP = "TOP";
    public static final String BOTTOM = "BOTTOM";
    public static final String FROM = "from";
    public static final String ICON = "ICON";


    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {


        // A null alias, or one belonging to another user (for example after an account switch),
        // ends processing before any notification is made.
        if(message.getAlias() == null || !message.getAlias().equals(EMSessionManager.getUserCode())){
            return;
        }
        boolean isInBackground = BaseActivity.isBackground(context);
        if (!isInBackground) {//如果应用在前台就不算了
            return;
        }
        HashMap<String, String> data = (HashMap<String, String>) message.getExtra();
        // Only a message with both an empty title and an empty description is skipped; one empty
        // field is still shown.
        if(StringUtils.isEmpty(message.getTitle()) && StringUtils.isEmpty(message.getDescription())){
            return;
        }
        try {
            BadgerManeger.upDateBadgerWithNoti();
            Random random = new Random();
            // The notification id is the extras' "from" value plus a random int, e.g. "u7" and 42
            // give "u742", so each push gets its own notification entry.
            String id = data.get(FROM) + String.valueOf(random.nextInt()); //生成唯一Id
            EMNotifier.getInstance(context).notifyText(message.getTitle(),message.getDescription(),id);//通知栏通知
            EMNotifier.getInstance(EChatApp.getInstance()).notifyOnNewMsg();//声音震动通知
        }catch (Exception e){
            EMLog.i("mipush",e.toString());
        }
    }

    @Override
    public void onNotificationMessageClicked(Context context,
                                             MiPushMessage message) {
        Log.v(getClass().getName(), "onNotificationMessageClicked is called. " + message.toString());
        // This local log shadows the field, so a click never changes the text that onCommandResult
        // reports.
        String log = context.getString(R.string.click_notification_message, message.getContent());

        // Topic takes priority: the alias is recorded only when the message carries no topic.
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        }

        // msg.obj is set only for notified messages; otherwise an empty Message is still sent to
        // the app handler.
        Message msg = Message.obtain();
        if (message.isNotified()) {
            msg.obj =  "push" + log;
        }
        EChatApp.getHandler().sendMessage(msg);
    }

    @Override
    public void onNotificationMessageArrived(Context context,
                                             MiPushMessage message) {
        Log.v(getClass().getName(),("onNotificationMessageArrived is called. " + message.toString()));
        // The alias filter matches onReceivePassThroughMessage, so arrivals meant for another
        // account make no sound.
        if(message.getAlias() == null || !message.getAlias().equals(EMSessionManager.getUserCode())){
            return;
        }
        // The background check runs later on the app handler, and the alert plays only when the
        // app is in the foreground. This is the reverse of the pass-through path, which notifies
        // only in the background.
        EChatApp.getHandler().post(new Runnable() {
            @Override
            public void run() {
                boolean isInBackground = BaseActivity.isBackground(EChatApp.applicationContext);
                if (!isInBackground) {
                    EMNotifier.getInstance(context).notifyOnNewMsg();
                }
            }
        });
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        Log.v(getClass().getName(), "onCommandResult is called. " + message.toString());
        Log.v("mipush", "onCommandResult is called. " + message.toString());
        // cancleNUll runs on the app handler 50 ms after the callback, for every command result
        // whatever its outcome.
        EChatApp.getHandler().postDelayed(new Runnable() {
                                              @Override
                                              public void run() {
                                                  EMNotifier.getInstance(context).cancleNUll();
                                              }
                                          },
                50);
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // Missing or short argument lists give null here. For example, "accept-time" with
        // ["08:00","22:00"] sets cmdArg1 to "08:00" and cmdArg2 to "22:00", while "register" with
        // an empty list leaves both null.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        if ("register".equals(command)) {
            // A result code of 0 is treated as success by every branch; any other code produces
            // the matching failure text, which includes the SDK's reason.
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
                log = context.getString(com.melmeza.echat.R.string.register_success);
                List<String> nowAlias = MiPushClient.getAllAlias(EChatApp.applicationContext);
                EMLog.i("mipush","当前的Alias---" + Lang.arrayJoin(nowAlias));

                // 解绑不属于当前用户的别名，再绑定当前用户
                for(String tempAlia:nowAlias){
                    if(! tempAlia.equals(EMSessionManager.getUserCode())){
                        MiPushClient.unsetAlias(EChatApp.applicationContext,tempAlia,null);
                    }
                }
                // The outcome of this call comes back as a later "set-alias" command result, which
                // logs the new alias list.
                MiPushClient.setAlias(EChatApp.applicationContext,EMSessionManager.getUserCode(),null);

            } else {
                log = context.getString(com.melmeza.echat.R.string.register_fail);
            }
        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;

                List<String> nowAlias = MiPushClient.getAllAlias(EChatApp.applicationContext);
                EMLog.i("mipush","新绑定的Alias---" + Lang.arrayJoin(nowAlias));

                log = context.getString(com.melmeza.echat.R.string.set_alias_success, mAlias);
            } else {
                log = context.getString(com.melmeza.echat.R.string.set_alias_fail, message.getReason());
            }
        } else if ("unset-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;

                List<String> nowAlias = MiPushClient.getAllAlias(EChatApp.applicationContext);
                EMLog.i("mipush","解绑后的Alias---" + Lang.arrayJoin(nowAlias));

                log = context.getString(com.melmeza.echat.R.string.unset_alias_success, mAlias);
            } else {
                log = context.getString(com.melmeza.echat.R.string.unset_alias_fail, message.getReason());
            }
        } else if ("set-account".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAccount = cmdArg1;
                log = context.getString(com.melmeza.echat.R.string.set_account_success, mAccount);
            } else {
                log = context.getString(com.melmeza.echat.R.string.set_account_fail, message.getReason());
            }
        } else if ("unset-account".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAccount = cmdArg1;
                log = context.getString(com.melmeza.echat.R.string.unset_account_success, mAccount);
            } else {
                log = context.getString(com.melmeza.echat.R.string.unset_account_fail, message.getReason());
            }
        } else if ("subscribe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
                log = context.getString(com.melmeza.echat.R.string.subscribe_topic_success, mTopic);
            } else {
                log = context.getString(com.melmeza.echat.R.string.subscribe_topic_fail, message.getReason());
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
                log = context.getString(com.melmeza.echat.R.string.unsubscribe_topic_success, mTopic);
            } else {
                log = context.getString(com.melmeza.echat.R.string.unsubscribe_topic_fail, message.getReason());
            }
        } else if ("accept-time".equals(command)) {
            if (message.getResultCode() == 0L) {
                mStartTime = cmdArg1;
                mEndTime = cmdArg2;
                log = context.getString(com.melmeza.echat.R.string.set_accept_time_success, mStartTime, mEndTime);
            } else {
                log = context.getString(com.melmeza.echat.R.string.set_accept_time_fail, message.getReason());
            }
        } else {
            // Commands not matched above only record the SDK's reason text.
            log = message.getReason();
        }
        EMLog.i("mipush","onCommandResult:::" + log);
    }

    @Override
    public void onReceiveRegisterResult(Context context,
                                        MiPushCommandMessage message) {
        // Uses the same 50 ms delayed cancleNUll as onCommandResult, so it runs whichever callback
        // reports registration.
        EChatApp.getHandler().postDelayed(new Runnable() {
                                              @Override
                                              public void run() {
                                                  EMNotifier.getInstance(context).cancleNUll();
                                              }
                                          },
                50);
        Log.v(getClass().getName(), "onReceiveRegisterResult is called. " + message.toString());

        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String log;
        if ("register".equals(command)) {
            // Only a successful register updates mRegId; the alias rebinding happens in
            // onCommandResult.
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
                log = context.getString(com.melmeza.echat.R.string.register_success);
            } else {
                log = context.getString(com.melmeza.echat.R.string.register_fail);
            }
        } else {
            log = message.getReason();
        }
    }

    @SuppressLint("SimpleDateFormat")
    private static String getSimpleDate() {
        // "hh" is the 12-hour clock with no AM/PM marker, so 14:05:09 on 3 March formats as "03-03
        // 02:05:09".
        SimpleDateFormat format = new SimpleDateFormat("MM-dd hh:mm:ss");
        return format.format(new Date());
    }
}
