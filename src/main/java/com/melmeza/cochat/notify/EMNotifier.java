/*
 * Singleton that turns incoming messages into system notifications, ordered broadcasts, and sound
 * or vibration alerts. getInstance builds it once and caches the notification, audio and vibrator
 * services. The notifyText overloads take the title from the body's lines when it is empty, pick
 * the screen a tap opens from the type or from title keywords, and post under a notification id. A
 * SettingMgr value can suppress the two- and three-argument forms. notifyOnNewMsg and
 * notifyOnNewMsg2 share a 3-second throttle; one plays a static ringtone that stop releases, the
 * other plays a bundled sound file.
 */
package com.melmeza.cochat.notify;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.EchatAppUtil;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.setting.activity.SplashActivity;
import com.melmeza.cochat.ui.activity.MainActivity;
import com.melmeza.function.em.EMChatManager;
import com.melmeza.function.em.EMMessage;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.setting.service.SettingMgr;

import java.util.HashMap;

/**
 * 新消息提示类
 *
 */
public class EMNotifier {
	
	/**
	 * Same text as the extra key that the three-argument notifyText writes literally to carry the
	 * target route.
	 */
	public final static String EMNotifierAction = "EMNotifierAction";

	private Context appContext;
	private AudioManager audioManager;
	private Vibrator vibrator;

	private EMNotifier(Context context) {
		appContext = context;
		if (notificationManager == null) {
			notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
		vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
	}

	private static EMNotifier instance;

	/**
	 * Only the context from the first call is kept; the argument of every later call is ignored.
	 */
	public static synchronized EMNotifier getInstance(Context context) {
		if (instance == null) {
			instance = new EMNotifier(context);
		}
		return instance;
	}

	// for sound and vibrator
	static Ringtone ringtone = null;

	/**
	 * Starts at 0, so the first alert always passes the 3-second throttle.
	 */
	private long lastNotifiyTime;

	/**
	 * Clearing the reference makes the next notifyOnNewMsg build a new ringtone, which also picks
	 * up a changed ring URI.
	 */
	public void stop() {
		if (ringtone == null)
			return;
		ringtone.stop();
		ringtone = null;
	}

	/**
	 * 发送新消息的有序广播
	 */
	public void sendBroadcast(EMMessage message) {
		// The extras carry the message id, the notification text, the chatter and the ordinal of
		// the type enum. With a null permission any registered receiver can get it, in priority
		// order, and each may abort it.
		Intent intent = new Intent(EMChatManager.getInstance().getNewMessageBroadcastAction());
		intent.putExtra("msgid", message.getMsgId());
		intent.putExtra("notification", message.getNotification());
		intent.putExtra("from", message.getConversationChatter());
		intent.putExtra("type", message.getType().ordinal());
		EMLog.d("notify", "send new message broadcast for msg:" + message.getMsgId());
		appContext.sendOrderedBroadcast(intent, null);
	}

	public NotificationManager notificationManager = null;
	/**
	 * Shared id for the two- and three-argument notifyText, so each of their notifications
	 * replaces the previous one.
	 */
	public int notifyID = 341; // start notification id

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void notifyText(String title, String body, String dataId, String type) {
		Notification.Builder mBuilder = new Notification.Builder(appContext)
				.setSmallIcon(appContext.getApplicationInfo().icon).setWhen(System.currentTimeMillis()).setAutoCancel(true);

		// Fallback when the title is empty: the body "Alice\nhi\nbye" gives title "Alice" and body
		// "bye", and the middle lines are dropped; a one-line body becomes both. A body of just
		// "\n" splits to an empty array, which the length check guards.
		if (TextUtils.isEmpty(title)) {
			if (TextUtils.isEmpty(body)) {
				body = "";
			}
			String[] arr = body.split("\n");
			if (arr.length >= 1) {
				title = arr[0];
				body = arr[(arr.length - 1)];
			}
		}
		mBuilder.setTicker(title);
		mBuilder.setContentTitle(title);
		mBuilder.setContentText(body);
		
		// This local shadows the field, so this overload posts under 341 even if the field has
		// been changed.
		int notifyID = 341;
		
		Intent intent = new Intent(appContext, MainActivity.class);
		// 邮件 means mail. If reading the login info throws, the intent stays on MainActivity.
		if("mail".equals(type) ||(null != title && title.contains("邮件"))){
			try {
				intent = getEchatForMail(dataId, EMSessionManager.getLoginInfo().getLoginName());
			} catch (Exception e) {}
		}else if("todo".equals(type)){
			notifyID = (int)System.currentTimeMillis();
			try {
				intent = getEchatForTodo( EMSessionManager.getLoginInfo().getLoginName());
			} catch (Exception e) {}
		}
		
		PendingIntent pendingIntent = PendingIntent.getActivity(appContext, notifyID, intent, PendingIntent.FLAG_ONE_SHOT);
		mBuilder.setContentIntent(pendingIntent);

		Notification notification = mBuilder.build();
		notificationManager.notify(notifyID, notification);
	}
	
	private Intent getEchatForMail(String mailId, String userCode) {
		String url="com.melmeza.function.icbc://type=mail&mail_id=%s&user_code=%s";
		if(null == mailId){
			mailId="";
		}
		// The mail id and user code fill the mail_id and user_code parameters, inserted without
		// URL encoding; a null mail id becomes empty.
		url = String.format(url, mailId,userCode);
		Intent intent = new Intent("com.melmeza.function.icbc", android.net.Uri.parse(url));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		return intent;
	}
	
	private Intent getEchatForTodo( String userCode) {
		String url="com.melmeza.function.icbc://type=todo&url=&user_code=%s";
		url = String.format(url, userCode);
		Intent intent = new Intent("com.melmeza.function.icbc", android.net.Uri.parse(url));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		return intent;
	}

	public void notifyText(String msg) {
		// A non-empty msg becomes the title with an empty body; an empty msg posts a notification
		// with empty title and body.
		notifyText(msg, "");
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void notifyText(String title, String body) {
		// A getNtfDisDtl value of 2 suppresses the notification entirely.
		if (SettingMgr.getNtfDisDtl() == 2)
			return;

		Notification.Builder mBuilder = new Notification.Builder(appContext)
				.setSmallIcon(appContext.getApplicationInfo().icon).setWhen(System.currentTimeMillis()).setAutoCancel(true);

		if (TextUtils.isEmpty(title)) {
			if (TextUtils.isEmpty(body)) {
				body = "";
			}
			String[] arr = body.split("\n");
			if (arr.length >= 1) {
				title = arr[0];
				body = arr[(arr.length - 1)];
			}
		}
		mBuilder.setTicker(title);
		mBuilder.setContentTitle(title);
		mBuilder.setContentText(body);

		Intent intent = new Intent(appContext, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("EMNotifier", 123);
		// FLAG_UPDATE_CURRENT with the shared request code replaces the extras of any earlier
		// pending intent for this id.
		PendingIntent pendingIntent = PendingIntent.getActivity(appContext, notifyID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(pendingIntent);

		Notification notification = mBuilder.build();
		notificationManager.notify(notifyID, notification);
	}

	/**
	 * Records, for each caller key, the id that a notification was posted under; a repeated key
	 * overwrites its entry.
	 */
	public static HashMap<String, Integer> notifiIdMap = new HashMap<String, Integer>();

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void notifyText(String title, String body, String notifiIdStr) {
		if (SettingMgr.getNtfDisDtl() == 2){
			return;
		}

		try {
			Notification.Builder mBuilder = new Notification.Builder(appContext)
					.setSmallIcon(appContext.getApplicationInfo().icon).setWhen(System.currentTimeMillis()).setAutoCancel(true);

			if (TextUtils.isEmpty(title)) {
				if (TextUtils.isEmpty(body)) {
					body = "";
				}
				String[] arr = body.split("\n");
				if (arr.length >= 1) {
					title = arr[0];
					body = arr[(arr.length - 1)];
				}
			}
			// If the title is still empty after the fallback, the call ends without posting.
			if(StringUtils.isEmpty(title)){
				return;
			}
			
			mBuilder.setTicker(title);
			mBuilder.setContentTitle(title);
			mBuilder.setContentText(body);

			Intent intent = new Intent(appContext, MainActivity.class);

			if(title.equals("日程通知")){
				intent.putExtra("EMNotifierAction", "/app/calendar");
				intent.putExtra("EMNotifier", 123);
			}else if(title.contains("待办")){

				intent.putExtra("EMNotifierAction", "/app/todo");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("EMNotifier", 123);
			}else if(title.contains("待阅")){

				intent.putExtra("EMNotifierAction", "/app/toread");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("EMNotifier", 123);
			}else if(title.contains("邮件")){

				intent = new Intent(appContext, SplashActivity.class);
				intent.putExtra("EMNotifierAction", "/app/mail");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("EMNotifier", 123);
			}
			else {

				intent =  new Intent(appContext, SplashActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("EMNotifier", 123);
			}

			PendingIntent pendingIntent = PendingIntent.getActivity(appContext, notifyID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(pendingIntent);
			
			Notification notification = null;

			// From Android O a notification must name a channel. The channel id here is the
			// notification id as text, and creating an existing channel again leaves its settings
			// unchanged.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel mChannel = new NotificationChannel(String.valueOf(notifyID), "app", NotificationManager.IMPORTANCE_HIGH);
				mChannel.enableLights(true);
				mChannel.setLightColor(Color.RED);
				mChannel.setShowBadge(true);
				mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
				notificationManager.createNotificationChannel(mChannel);
				notification = new Notification.Builder(appContext)
						.setChannelId(String.valueOf(notifyID))
						.setContentTitle(title)
						.setContentText(body)
						.setSmallIcon(appContext.getApplicationInfo().icon)
						.setContentIntent(pendingIntent)
						.build();
			}else {
				NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(appContext)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setSmallIcon(appContext.getApplicationInfo().icon)
                        .setContentIntent(pendingIntent);

                notification = notificationBuilder.build();
            }

			notificationManager.notify(notifyID, notification);
			// The map is updated only after a post succeeds; any exception is printed and nothing
			// is recorded.
			notifiIdMap.put(notifiIdStr, notifyID);

		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 取消id为0的通知，50ms后再取消一次
	public void cancleNUll() {
		notificationManager.cancel(0);
		EchatAppUtil.getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				notificationManager.cancel(0);
			}
		}, 50);
	}

	MediaPlayer mediaPlayer;
	/**
	 * Playback is skipped when the ring stream volume is 0. The player releases itself on
	 * completion, and any failure during setup releases it as well.
	 */
	private void playVoice(Context context) {
		try {
			AudioManager audioManager = (AudioManager) EchatAppUtil.getAppContext().getSystemService(Context.AUDIO_SERVICE);
			int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
			if(currentVolume<=0){
				return;
			}
			
			AssetFileDescriptor assetFileDesciptor = context.getAssets().openFd("mail_voice.wav");
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(assetFileDesciptor.getFileDescriptor(), assetFileDesciptor.getStartOffset(),
					assetFileDesciptor.getLength());
			mediaPlayer.prepare();
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mediaPlayer.release();
					mediaPlayer = null;
				}
			});
			mediaPlayer.start();
			
		} catch (Exception ioe) {
			if(mediaPlayer != null){
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
	}
	
	/**
	 * Same gating as notifyOnNewMsg, but it plays the bundled asset sound instead of a ringtone.
	 * Both share lastNotifiyTime, so a call to either throttles the other.
	 */
	public void notifyOnNewMsg2() {

		if (!EMChatManager.getInstance().getChatOptions().getNotifyBySoundAndVibrate()) {
			return;
		}

		// Calls less than 3000 ms after the last accepted one are dropped: with calls at t=0 and
		// t=2500 the second is ignored, and at t=3000 it goes through.
		if ((System.currentTimeMillis() - lastNotifiyTime) < 3000) {
			return;
		}

		try {
			// 连续两条新消息3秒间隔
			lastNotifiyTime = System.currentTimeMillis();
			// The timestamp is already updated, so an alert silenced by ringer mode or by the
			// settings still starts a new 3-second window.
			if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
				EMLog.e("notify", "in slient mode now");
				return;
			}
			// A getNewMsg value of 2 ends here; vibration (1000 ms) and sound are each turned on
			// by a value of 1.
			if (SettingMgr.getNewMsg() == 2)
				return;

			if (SettingMgr.getNtfShake() == 1) {
				vibrator.vibrate(1000);
			}
			
			if (SettingMgr.getNtfSound() == 1) {
				playVoice(EchatAppUtil.getAppContext());
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void notifyOnNewMsg() {

		if (!EMChatManager.getInstance().getChatOptions().getNotifyBySoundAndVibrate()) {
			return;
		}

		if ((System.currentTimeMillis() - lastNotifiyTime) < 3000) {
			return;
		}

		try {
			// 连续两条新消息3秒间隔
			lastNotifiyTime = System.currentTimeMillis();
			if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
				EMLog.e("notify", "in slient mode now");
				return;
			}
			if (SettingMgr.getNewMsg() == 2)
				return;

			if (SettingMgr.getNtfShake() == 1) {
				vibrator.vibrate(1000);
			}
			
			EMChatManager.getInstance().getChatOptions().getNoticedBySound();
			// 播放声音
			if (SettingMgr.getNtfSound() == 1) {

				String manufacturer = Build.MANUFACTURER;

				// The ringtone is cached in the static field, so a changed ring URI takes effect
				// only after stop clears it. The default notification sound is used when no URI is
				// set.
				if (ringtone == null) {
					Uri notificationUri = null;
					if (EMChatManager.getInstance().getChatOptions().getNotifyRingUri() == null) {
						notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					} else {
						notificationUri = EMChatManager.getInstance().getChatOptions().getNotifyRingUri();
					}
					ringtone = RingtoneManager.getRingtone(appContext, notificationUri);
					// getRingtone can return null; the alert then ends after logging, and the next
					// call tries again.
					if (ringtone == null) {
						EMLog.d("notify", "cant find ringtone at:" + notificationUri.getPath());
						return;
					}
				}

				// A ringtone that is still playing is not restarted. For the one manufacturer
				// named in the check, a separate thread stops it after 3 seconds.
				if (!ringtone.isPlaying()) {
					ringtone.play();
					// on samsung devices, stop the ringtone after 3s if it
					// is still playing
					if (manufacturer != null && manufacturer.toLowerCase().contains("samsung")) {
						Thread ctlThread = new Thread() {
							public void run() {
								try {
									Thread.sleep(3000);
									if (ringtone.isPlaying()) {
										ringtone.stop();
									}
								} catch (Exception e) {
								}
							}
						};
						ctlThread.start();
					}

				}
			}


		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
