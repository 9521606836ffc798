// Stand-in for Huawei HMS Push (com.huawei.hms.push.HmsMessageService): the service that receives pushed messages and new tokens.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Subclasses override onMessageReceived and onNewToken; nothing binds to it.
 */
public class HmsMessageService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
