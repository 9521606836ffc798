/*
 * On any broadcast it receives, starts CoreService with the extra reason "boot"; the Intent's
 * action is not checked.
 */
package com.melmeza.function.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melmeza.base.log.EMLog;

public class StartServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        EMLog.d("boot", "start melmeza service on boot");
        Intent i = new Intent(context, CoreService.class);
        i.putExtra("reason", "boot");
        context.startService(i);
    }

    public static void schduleNextHeartbeat(Context context) {
    }
}
