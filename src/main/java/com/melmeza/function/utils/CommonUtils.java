/*
 * Static helpers for the chat layer. They check the network and SD card through Android system
 * services, build preview text from a message body's digest (in groups with the sender's name in
 * front), and wrap an EMCallBack in a TimeOutThread that reports a fixed timeout text.
 */
package com.melmeza.function.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.melmeza.base.callback.EMCallBack;
import com.melmeza.base.services.TimeOutThread;
import com.melmeza.function.em.EMConversation;
import com.melmeza.function.em.EMMessage;

/**
 * Common helpers of the chat layer: network and SD card state, message previews and the send
 * timeout.
 */
public class CommonUtils {

    /** Text given to EMCallBack.onTimeout when the server did not answer in time. */
    private static final String TIME_OUT_MSG = "请求超时";

    public static boolean isNetWorkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null and so false; a network that exists but is still connecting
        // is also false.
        return info != null && info.isConnected();
    }

    public static boolean isExitsSdcard() {
        // Only MEDIA_MOUNTED counts; storage that is mounted read-only gives another state and so
        // returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Preview text of a message ("[图片]", the text itself …), as its body gives it.
     */
    public static String getMessageDigest(EMMessage message, Context context) {
        // The body decides the digest, so every message type has its own preview and this method
        // adds nothing to it.
        return message.getBody().getDigest();
    }

    /**
     * Preview of a conversation's last message; in a group a received message starts with the
     * sender's name, e.g. "张三: 你好". "" when the conversation has no message.
     */
    public static String getLastMessage(EMConversation conversation) {
        EMMessage message = conversation.getLastMessage();
        if (message == null) {
            return "";
        }
        String digest = message.getBody().getDigest();
        // The sender's name is added only to received group messages; your own messages and
        // one-to-one chats show the digest alone.
        if (conversation.isGroup() && message.getDirect() == EMMessage.Direct.RECEIVE) {
            return message.getFromName() + ": " + digest;
        }
        return digest;
    }

    /**
     * A timeout for a socket request: started in its own thread, it calls callBack.onTimeout after
     * timeout ms unless cancelled first (when the answer comes).
     */
    public static TimeOutThread newTimeOutThread(long timeout, final EMCallBack callBack) {
        // The callback gets TIME_OUT_MSG only through this anonymous TimeOutCallback, so every
        // request timeout reports the same text.
        return new TimeOutThread(timeout, new TimeOutThread.TimeOutCallback() {
            @Override
            public void onTimeout() {
                callBack.onTimeout(TIME_OUT_MSG);
            }
        });
    }
}
