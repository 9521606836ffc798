/*
 * Receives the five-minute alarm from NotifyService. With a network it starts the service with CMD
 * "TICK"; without one, that tick is skipped until the next alarm.
 */
package com.priteren;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melmeza.base.utils.NetUtils;

	public class TickAlarmReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if (NetUtils.hasNetwork(context)) {
				Intent sSrv = new Intent(context, NotifyService.class);
				sSrv.putExtra("CMD", "TICK");
				context.startService(sSrv);
			}
		}

	}
