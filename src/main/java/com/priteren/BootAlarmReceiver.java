/*
 * On any broadcast it receives, starts NotifyService with CMD "TICK", without the network check
 * TickAlarmReceiver makes.
 */
package com.priteren;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootAlarmReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent sSrv = new Intent(context, NotifyService.class);
		sSrv.putExtra("CMD", "TICK");
		context.startService(sSrv);
	}

}
