/*
 * Service that wakes itself on a timer to keep the long connection running. onCreate schedules a
 * repeating RTC_WAKEUP alarm to TickAlarmReceiver, creates a partial wake lock and calls
 * keepAlive. Receivers restart it with a CMD extra. onStartCommand takes the lock for TICK or
 * RESET, reruns keepAlive on RESET and shows a toast on TOAST, then releases the lock before
 * returning START_STICKY.
 */
package com.priteren;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.NetUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.ui.EChatApp;
import com.melmeza.function.eventlistener.LongConnection;

/***
 * 	为了保活应用，可以通过Service的一些特性来实现类似常驻内存来实现“永远杀不死”的目的。
 * <p/>
 * 通过Alarm来定时轮询唤醒Service来实现Service“永生”。
 */
public class NotifyService extends Service {
	/**
	 * Set by setTickAlarm and passed to cancelTickAlarm, so cancelling only works after onCreate
	 * has run.
	 */
	protected PendingIntent tickPendIntent;

	private PowerManager.WakeLock wakeLock;

	@SuppressLint("Wakelock")
	@Override
	public void onCreate() {
		super.onCreate();
		setTickAlarm();

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "NotifyService");

		keepAlive();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky service restarted by the system receives a null intent; it is kept sticky
		// without doing any work.
		if (intent == null) return Service.START_STICKY;

		String strCmd = intent.getStringExtra("CMD");
		// Maps a missing CMD to an empty string so the equals checks below cannot throw.
		if (strCmd == null) strCmd = "";

		if (strCmd.equals("TICK") && wakeLock != null && !wakeLock.isHeld()) {
			wakeLock.acquire();
		}
		
		if (strCmd.equals("RESET")) {
        	if ((wakeLock != null) && (!wakeLock.isHeld())) {
        		wakeLock.acquire();
        	}
        	//start check whether is alive 定时发心跳包
        	keepAlive();
        }

		if (strCmd.equals("TOAST")) {
			String text = intent.getStringExtra("TEXT");
			if (text != null && text.trim().length() != 0) {
				ToastUtils.shortMsg(text);
			}
		}

		setPkgsInfo();
		// Runs last for every command, so the lock is held only while this command runs.
		tryReleaseWakeLock();

		return Service.START_STICKY;
	}
	
	protected void setPkgsInfo() {

	}

	protected void keepAlive() {
		// Asks the app handler (message 4) only when LongConnection is not running and a network
		// exists; otherwise it does nothing.
		if(LongConnection.getInstance().isRun()==false){
			if(NetUtils.hasNetwork(EChatApp.applicationContext)) {
				//通知主线程发送长链接心跳包
				EChatApp.getHandler().sendEmptyMessage(4);
				EMLog.i("longconnection","keepalive");
			}
		}
	}

	protected void tryReleaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	protected void setTickAlarm() {
		AlarmManager mgr = (AlarmManager) this
				.getSystemService(Context.ALARM_SERVICE);
		Intent alarmIntent = new Intent(NotifyService.this, TickAlarmReceiver.class);
		// The fixed request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent. Another
		// onCreate then replaces the alarm instead of adding a second.
		int requestCode = 0;
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		tickPendIntent = PendingIntent.getBroadcast(this, requestCode,
				alarmIntent, flags);
		long triggerAtTime = System.currentTimeMillis();
		// 5 * 60 * 1000 = 300000 ms, so a tick every five minutes, with the first firing at once.
		int interval = 5 * 60 * 1000;
		mgr.setRepeating(AlarmManager.RTC_WAKEUP, triggerAtTime, interval,
				tickPendIntent);
	}

	protected void cancelTickAlarm() {
		AlarmManager mgr = (AlarmManager) this
				.getSystemService(Context.ALARM_SERVICE);
		mgr.cancel(tickPendIntent);
	}

	protected void cancelNotifyRunning() {
		NotificationManager nm = (NotificationManager) this
				.getSystemService(NOTIFICATION_SERVICE);
		// Removes the notification with id 0.
		nm.cancel(0);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelNotifyRunning();
		tryReleaseWakeLock();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
