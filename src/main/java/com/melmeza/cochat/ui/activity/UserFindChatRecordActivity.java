/*
 * Searches one user conversation's chat history by day. Tapping the date option in the empty view
 * collects the days that have messages and opens a date chooser. The chosen day comes back either
 * through onActivityResult or through the "ResultActivon" broadcast. chooseBack then opens the
 * chat at the first message of that day, or broadcasts that none matched. Both paths share the
 * messages field.
 */
package com.melmeza.cochat.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.melmeza.base.utils.CommTypeUtils;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMChatManager;
import com.melmeza.function.em.EMConversation;
import com.melmeza.function.em.EMMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class UserFindChatRecordActivity extends FindChatRecordActivity {
	/**
	 * Request code for the date chooser; onActivityResult acts only on results that carry this
	 * code.
	 */
	private final int requestCode = 129;
	private List<EMMessage> messages;
	/**
	 * Overwritten by chooseBack with the day of each message it scans; the click handler uses its
	 * own local variable of the same name.
	 */
	private String startTime = null;
	@Override
	protected View getEmpytView() {
		View view = findViewById(R.id.empty_group);
		View find_by_groupmamber = view.findViewById(R.id.find_by_groupmamber);
		View find_by_date = view.findViewById(R.id.find_by_data);
		find_by_groupmamber.setVisibility(View.GONE);
		find_by_date.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserFindChatRecordActivity.this, ChooseDateActivity.class);
				intent.putExtra("title","按日期查找");
				EMConversation conversation = EMChatManager.getInstance().getConversation(Objid);
				 // Kept in a field because chooseBack walks the same list. chooseBack loads
				 // the list itself when this click has not run in this instance.
				 messages = conversation.getAllMessages();
				// Builds a semicolon-terminated list of days, adding a day only when it differs
				// from the previous message's day. Messages on days A, A, B give "A;B;". Only
				// adjacent repeats are dropped.
				if(messages.size()>0){
					String timeMsgStr = "";
					for(int i = 0 ;  i < messages.size() ; i++){
							if(i == 0){
								timeMsgStr = timeMsgStr+DateUtils.longToStr(messages.get(0).getMsgTime(), "yyyy-MM-dd")+";";
							}else{
								String time = DateUtils.longToStr(messages.get(i).getMsgTime(), "yyyy-MM-dd");
								String timePre = DateUtils.longToStr(messages.get(i-1).getMsgTime(), "yyyy-MM-dd");
								if(!time.equals(timePre)) {
									timeMsgStr = timeMsgStr + time + ";";
								}
							}
					}
					intent.putExtra("timeMS", timeMsgStr);
					// The chooser's range runs from the first message's day to today, both as
					// yyyy-MM-dd.
					Date date = new Date(messages.get(0).getMsgTime());
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
					String startTime = formatter.format(date);
					intent.putExtra("startTime", startTime);
					String endTime = DateUtils.getCurrentTime("yyyy-MM-dd");
					intent.putExtra("endTime", endTime);
					startActivityForResult(intent, requestCode);
					}else{
						// An empty conversation shows this toast and never opens the chooser.
						ToastUtils.shortMsg("无聊天记录");
					}
			}
		});
		// Broadcast path into chooseBack, an alternative to the activity result path below.
		registerReceiver("ResultActivon", new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				chooseBack(intent);
			}
		});
		return view;
	}

	/**
	 * Expects the chosen day in the "data" extra as yyyy-MM-dd, the same format each message time
	 * is turned into below. Scans messages in list order and stops at the first message on that
	 * day.
	 */
	public void chooseBack(Intent data){
		boolean isNo = true;
		String date = data.getStringExtra("data");
		if (messages == null) {
			messages = EMChatManager.getInstance().getConversation(Objid).getAllMessages();
		}
		for(int i = 0 ;  i < messages.size() ; i++){
			Date dateTime = new Date(messages.get(i).getMsgTime());
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			 startTime = formatter.format(dateTime);
			if(date.equals(startTime)){
					String contentId = messages.get(i).getMsgId();
					// Sets the static query flag, then opens ChatActivity2 with the conversation
					// id and the matched message id as contentId.
					ChatActivity.CHAT_QUERY = 1;
					Intent intent = new Intent(UserFindChatRecordActivity.this,ChatActivity2.class);
					intent.putExtra("id", Objid);
					if(Objid != null){
						intent.putExtra("type", CommTypeUtils.USER);
					}
					// The "FLAG" broadcast tells the date chooser a match was found; the "NO"
					// broadcast below tells it no message fell on that day.
					Intent intentNo = new Intent();
					intentNo.setAction("ChooseDateActivityMESSAGE");
					intentNo.putExtra("FLAG","FLAG");
					sendBroadcast(intentNo);
					intent.putExtra("contentId", contentId);
					startActivity(intent);
					isNo = false;
					break;
				}
			}
		if(isNo){
			Intent intent = new Intent();
			intent.setAction("ChooseDateActivityMESSAGE");
			intent.putExtra("FLAG","NO");
			sendBroadcast(intent);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results from other requests, and cancelled choosers, are ignored.
		if (requestCode == this.requestCode && resultCode == RESULT_OK) {
			chooseBack(data);
		}
	}
}
