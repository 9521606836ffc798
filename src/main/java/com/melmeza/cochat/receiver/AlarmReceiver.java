/*
 * Shows a calendar reminder when an alarm broadcast arrives. The intent's action carries the
 * calendar ID and its "bean" extra carries the record as JSON. The stored record is used if the
 * database still has it, and the JSON copy is used if not. The receiver shows a two-button dialog
 * over the current activity, cancels the alarm, posts a notification that opens the create screen,
 * and plays a bundled sound.
 */
package com.melmeza.cochat.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.EchatAppUtil;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.cochat.calendar.AlarmHelper;
import com.melmeza.cochat.calendar.activity.CalendarCreateActivity;
import com.melmeza.cochat.dialog.ConfirmAndCancelDialog;
import com.melmeza.cochat.editor.OpenCalHelper;
import com.melmeza.cochat.ui.EChatApp;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.calendar.dao.CalendarDao;

public class AlarmReceiver extends BroadcastReceiver {

	MediaPlayer mediaPlayer;

	@Override
	public void onReceive(Context context, Intent intent) {

		Intent toIntent = new Intent(EChatApp.applicationContext, CalendarCreateActivity.class);

		// The JSON copy is always parsed, because it is the fallback for the title and content and
		// is the bean passed to cancelAlarm.
		String beanStr=intent.getStringExtra("bean");
		final Bean checkBean=JsonUtils.toBean(beanStr);
		
		Log.d("----Bean----", checkBean.toString());

		final String id = intent.getAction();
		
		CalendarDao dao=new CalendarDao();
		// A null result means the record is no longer stored, so the else branch reads the same
		// fields from the intent's copy.
		final Bean calendarBean=dao.find(id);

        String title;
        final String content;
		if(calendarBean!=null){
			title=calendarBean.getStr("CAL_TITLE");
			content=calendarBean.getStr("CAL_CONTENT");
		}else{
			title=checkBean.getStr("CAL_TITLE");
			content=checkBean.getStr("CAL_CONTENT");
		}

		// The inflated layout holds the detail text view; the dialog's own content text shows only
		// the title.
		View view=View.inflate(context, R.layout.dialog_cal, null);
		view.bringToFront();
		TextView contentDetail=(TextView)view.findViewById(R.id.content_detail);
		// The dialog is attached to whatever activity the app reports as current, not to the
		// receiver's context.
		final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(
				(BaseActivity) EChatApp.getInstance().getNowActivity());
		dialog.setTitleText("日程提醒");
		dialog.addContentView(view);
		dialog.setContentText(title);
		contentDetail.setText(content);
		// "确定" only closes the dialog, while "查看" opens the display screen with the stored record,
		// or with the intent's copy when there is none.
		dialog.setCancelText("确定").setCancelListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}

		}).setConfirmText("查看").setConfirmListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				OpenCalHelper.startCalShowActivity(
						EChatApp.getInstance().getNowActivity(),
						calendarBean != null ? calendarBean : checkBean, false);
			}
		});

		//以日程ID作为通知消息的action，使不同日程的通知意图互不相同
		toIntent.setAction(id);
		//通过id传递日程ID
		toIntent.putExtra("id", id);
		PendingIntent pi = PendingIntent.getActivity(EchatAppUtil.getAppContext(), 0, toIntent, 0);
		// Cancels the alarm described by the intent's bean, not the database record.
		AlarmHelper.cancelAlarm(context, checkBean);
		
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification not = new Notification.Builder(context)
								.setSmallIcon(R.drawable.app_icon)
								.setTicker(title)
								.setContentIntent(pi)
								.setContentTitle("日程："+title)
								.setContentText(content)
								.getNotification();

		not.flags = Notification.FLAG_ONLY_ALERT_ONCE;
		not.flags = Notification.FLAG_AUTO_CANCEL;
		not.defaults = Notification.DEFAULT_VIBRATE;
		// The current time cast to int is used as the ID, so each alarm posts its own notification
		// instead of replacing an earlier one.
		nm.notify((int) System.currentTimeMillis(), not);

		// Plays alarm.mp3 from the app's assets and releases the player when playback completes;
		// any exception releases a partly built player and is otherwise swallowed.
		try {
			AssetFileDescriptor afd = context.getAssets()
					.openFd("alarm.mp3");

			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(afd.getFileDescriptor(),
					afd.getStartOffset(), afd.getLength());

			mediaPlayer.prepare();
			mediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							mediaPlayer.release();
							mediaPlayer = null;
						}
					});
			mediaPlayer.start();
		} catch (Exception e) {

			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
	}
}
