// Stand-in for Huawei HMS Push (com.huawei.hms.push.HmsMessageService): the service that receives pushed messages and new tokens.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Subclasses override onMessageReceived and onNewToken. No HMS Core runs here: the push service's start with the
 * MESSAGING_EVENT action hands the intent's extras on as a data message, or the extra TOKEN as a new token.
 */
public class HmsMessageService extends Service {

    public static final String TOKEN = "hms_token";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Here an intent with TOKEN only reports a new token; its other extras never reach
        // onMessageReceived.
        if (intent != null && intent.hasExtra(TOKEN)) {
            onNewToken(intent.getStringExtra(TOKEN));
        } else if (intent != null && intent.getExtras() != null) {
            RemoteMessage message = new RemoteMessage();
            for (String key : intent.getExtras().keySet()) {
                message.getDataOfMap().put(key, String.valueOf(intent.getExtras().get(key)));
            }
            onMessageReceived(message);
        }
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
