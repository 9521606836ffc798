/*
 * Binds a calendar event message into a sent or received chat row, reusing a recycled row when its
 * holder matches. It shows the creation date with weekday, start and end times, title, location
 * and the names in the message's done-users list. Formatting steps run inside one try block, so a
 * bad field stops the remaining formatting steps but not the rest of the bind. After that it wires
 * a click that opens the event, plus the shared sender, status, acknowledgement and long-press
 * handling from BaseMsgUI.
 */
package com.melmeza.cochat.bodyui;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.editor.OpenCalHelper;
import com.melmeza.cochat.ui.activity.ChatActivity;
import com.melmeza.echat.R;
import com.melmeza.function.body.CalendarRichtextMsgBody;
import com.melmeza.function.calendar.manager.CalenSetValMgr;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CalendarRichtextMsgUI extends BaseMsgUI{
	private static final String TAG = "CalendarRichtextMsgUIUtil";

	/**
	 * A recycled view is kept only if its tag is this Holder and its direction matches, because
	 * sent and received rows use different layouts; otherwise a fresh row is inflated.
	 */
	public static View getView(final ChatActivity activity, View convertView, final int position, final CalendarRichtextMsgBody messageBody) {
		CalendarRichtextMsgUI.Holder holder = null;
		if (convertView != null && convertView.getTag() != null && convertView.getTag() instanceof CalendarRichtextMsgUI.Holder) {
			holder = (CalendarRichtextMsgUI.Holder) convertView.getTag();
			if (holder.isReceived == messageBody.isReceived()) {
				EMLog.d(TAG, "view 对象重用成功。");
			} else {
				holder = null;
			}
		}
		// Every child view is looked up once here and cached in the holder, so later binds skip
		// findViewById.
		if (holder == null) {
			if(messageBody.isReceived()){
				convertView = View.inflate(activity, R.layout.row_received_message_calendar_richtext, null );	
			}else{//自己发的
				convertView = View.inflate(activity, R.layout.row_sent_message_calendar_richtext, null);
			}
			holder = new CalendarRichtextMsgUI.Holder();
			holder.timestamp = (TextView)convertView.findViewById(R.id.timestamp);
		    holder.newmessage = (TextView)convertView.findViewById(R.id.old_message);		   
		    holder.nicknameView = (TextView) convertView.findViewById(R.id.tv_nickname);
			holder.head_iv = (ImageView) convertView.findViewById(R.id.iv_userhead);
			holder.staus_iv = (ImageView)convertView.findViewById(R.id.msg_status);
			holder.pb = (ProgressBar) convertView.findViewById(R.id.pb_sending);
			holder.more_select_box=(ImageView)convertView.findViewById(R.id.more_select_box);
			holder.isReceived = messageBody.isReceived();
			holder.end_time = (TextView)convertView.findViewById(R.id.end_time);
			holder.start_time= (TextView)convertView.findViewById(R.id.start_time);
			holder.tv_full_day = (TextView)convertView.findViewById(R.id.tv_full_day);
			holder.ll_container = (LinearLayout)convertView.findViewById(R.id.ll_container);
			holder.biaoti = (TextView)convertView.findViewById(R.id.row_text_content);
			holder.neirong = (TextView)convertView.findViewById(R.id.row_time_top2);
			holder.location = (TextView)convertView.findViewById(R.id.row_text_address);
			holder.ll_location_detail = (LinearLayout)convertView.findViewById(R.id.ll_location_detail);
			holder.time_cal= (TextView)convertView.findViewById(R.id.time_cal);
			holder.ll_time_start = (LinearLayout)convertView.findViewById(R.id.ll_time_start);
			holder.ll_time_end = (LinearLayout)convertView.findViewById(R.id.ll_time_end);
			holder.ll_cal_person = (LinearLayout)convertView.findViewById(R.id.ll_cal_person);
			holder.tv_done_users = (TextView)convertView.findViewById(R.id.tv_done_users);
			holder.head_iv = (ImageView) convertView.findViewById(R.id.iv_userhead);
			holder.nicknameView = (TextView) convertView.findViewById(R.id.tv_nickname);
			holder.tv_ack = (TextView) convertView.findViewById(R.id.tv_ack);
			holder.pb = (ProgressBar) convertView.findViewById(R.id.pb_sending);
			holder.staus_iv = (ImageView) convertView.findViewById(R.id.msg_status);
			holder.more_select_box=(ImageView)convertView.findViewById(R.id.more_select_box);
			// Storing the holder as the tag is what lets the reuse check above find it on the next
			// call.
			convertView.setTag(holder);
		}
		
		// Set on every bind, reused or not, so the holder always carries the id of the message now
		// shown.
		holder._PK_ = messageBody.getEMMessage().getMsgId();
		// Any exception from parsing or formatting below is only printed; the click listener and
		// base info after the block still run.
		try {
			String doneUsersName = messageBody.getDoneUsersName();
			// The done-users row is hidden when the name string is empty.
			if(StringUtils.isNotEmpty(doneUsersName)){
				holder.ll_cal_person.setVisibility(View.VISIBLE);
				holder.tv_done_users.setText(doneUsersName);
			}else{
				holder.ll_cal_person.setVisibility(View.GONE);
			}
			// Builds the header as the creation date in year 年 month 月 day 日 form, two spaces,
			// then the weekday text from DateUtils.getWeekStr.
			Date CreateTime=DateUtils.stringToDate(messageBody.getCreateTime());
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
			String ds = sdf.format(CreateTime);
			String dateTimeStr = DateUtils.getWeekStr(CreateTime);
			String date = ds+"  "+dateTimeStr;
			// Only the first 11 characters of start and end are compared; if they match, flag
			// becomes false, otherwise true. A string shorter than 11 characters throws here and
			// skips the rest of the block.
			String startTime = messageBody.getStartTime().substring(0,11);
			String endTime = messageBody.getEndTime().substring(0,11);
			if(startTime.equals(endTime)){
				messageBody.flag = false;
			}else{
				messageBody.flag = true;
			}
			// A full-day event or one whose first 11 characters differ uses the week-style
			// formatter; otherwise the hour-style formatter. Both branches show both time rows and
			// hide the full-day mark.
			if(messageBody.msgBean.getStr("fullDay").equals("1") ||  messageBody.flag){
				holder.ll_time_start.setVisibility(View.VISIBLE);
				holder.ll_time_end.setVisibility(View.VISIBLE);
				holder.start_time.setText(CalenSetValMgr.detailTimeForWeek(messageBody.getStartTime()));
				holder.end_time.setText(CalenSetValMgr.detailTimeForWeek(messageBody.getEndTime()));
				holder.tv_full_day.setVisibility(View.GONE);
			}else{
				holder.ll_time_start.setVisibility(View.VISIBLE);
				holder.ll_time_end.setVisibility(View.VISIBLE);
				holder.start_time.setText(CalenSetValMgr.detailTimeForHour(messageBody.getStartTime()));
				holder.end_time.setText(CalenSetValMgr.detailTimeForHour(messageBody.getEndTime()));
				holder.tv_full_day.setVisibility(View.GONE);
			}
			holder.time_cal.setText(date);
			holder.biaoti.setText(messageBody.getTitle());

			if(!messageBody.getSummary().equals("")){
				holder.neirong.setVisibility(View.GONE);
				holder.neirong.setText(messageBody.getSummary());
			}else{
				holder.neirong.setVisibility(View.GONE);
			}
			
			// The location row appears only for a non-empty position description.
			if(!messageBody.getPositionDes().equals("")){
				holder.ll_location_detail.setVisibility(View.VISIBLE);
				holder.location.setText(messageBody.getPositionDes()); 
			}else{
				holder.ll_location_detail.setVisibility(View.GONE);
			}
			holder.biaoti.setMaxLines(2);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The listener is replaced on every bind so a reused row opens the calendar id of the
		// message it now shows.
		holder.ll_container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				OpenCalHelper.startCalShowActivity(activity, messageBody.getCalId(), false);
			}
		});	
		showBaseInfo(activity, holder, position, holder.nicknameView, holder.head_iv, holder.timestamp, messageBody);
		showSendStatus(activity, holder.staus_iv, holder.pb, messageBody);
		// Some layouts may lack tv_ack, so the acknowledgement view is only filled when it was
		// found.
		if (holder.tv_ack != null) {
			showTvAck(activity, holder.tv_ack, messageBody);
		}
		setOnLongClickListener(activity, holder.ll_container, position, messageBody);
		return convertView;
	}

	/**
	 * Calendar-specific views on top of the shared MessageHolder fields.
	 */
	public static class Holder extends MessageHolder {
		public TextView biaoti;
		public TextView location;
		public TextView neirong;
		public View row_timetop;
	 	public TextView tv_done_users;
	 	public TextView time_cal;
		public TextView start_time;
	 	public TextView end_time;
	 	public TextView tv_full_day;//全天标记
	 	public LinearLayout ll_container;
	 	public LinearLayout ll_location_detail;
	 	public LinearLayout ll_time_start;
	 	public LinearLayout ll_time_end;
	 	public LinearLayout ll_cal_person;
	 	
	}
}
