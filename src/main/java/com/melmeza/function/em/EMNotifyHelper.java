/*
 * Announces a new message to the app with an ordered broadcast that carries its id, notification
 * text, conversation partner and the ordinal of its body type.
 */
package com.melmeza.function.em;

import android.content.Intent;

import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.EchatAppUtil;

public class EMNotifyHelper {
    public static void sendNotifyBroadcast(EMMessage msg) {
        Intent msgIntent = new Intent(EMChatManager.getInstance().getNewMessageBroadcastAction());
        msgIntent.putExtra("msgid", msg.getMsgId());
        msgIntent.putExtra("notification", msg.getNotification());
        msgIntent.putExtra("from", msg.getConversationChatter());
        // Receivers must map the number back with Type.values(), so reordering the enum changes
        // what a sent number means.
        msgIntent.putExtra("type", msg.getType().ordinal());
        EMLog.d("notify", "send new message broadcast for msg:" + msg.getMsgId());
        // Ordered delivery lets receivers run one at a time by priority and stop the broadcast;
        // the null permission means receivers need no permission.
        EchatAppUtil.getAppContext().sendOrderedBroadcast(msgIntent, null);
    }
}
