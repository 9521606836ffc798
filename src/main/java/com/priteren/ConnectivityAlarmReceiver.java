/*
 * On a broadcast, if NetUtils reports a network, starts NotifyService with CMD "RESET" so it takes
 * the wake lock and reruns keepAlive; with no network nothing happens.
 */
package com.priteren;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melmeza.base.utils.NetUtils;

public class ConnectivityAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (NetUtils.hasNetwork(context)) {
			Intent sSrv = new Intent(context, NotifyService.class);
			sSrv.putExtra("CMD", "RESET");
			context.startService(sSrv);
		}
	}

}
