/*
 * Renders calendar-notice messages as a chat-style list, one row per Bean, reading fields such as
 * TIME_STAMP, S_TIME, E_TIME and CAL_TITLE by key. getView reuses rows through a holder kept in
 * the row's tag. It shows a time header only when a row's time is not close to the previous row's.
 * It formats start and end times by whether the event spans days. A tap opens the event detail
 * when a network is available. A long press offers delete, which removes the record and has the
 * fragment reload, or forward, which stores a copy in clickItem before starting the forward
 * screen. setActivity and setFragment must be called before rows are pressed, since the listeners
 * use both fields.
 */
package com.melmeza.cochat.calendar.adpter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.base.BuildConfig;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.NetUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.calendar.fragment.CalendarMessageFragment;
import com.melmeza.cochat.dialog.CommonMenuDialog;
import com.melmeza.cochat.editor.OpenCalHelper;
import com.melmeza.cochat.ui.EChatApp;
import com.melmeza.cochat.user.activity.ForwardActivity;
import com.melmeza.echat.R;
import com.melmeza.function.calendar.manager.CalenSetValMgr;
import com.melmeza.function.dao.CalendarNoticeDao;
import com.melmeza.function.widget.CommonMenuItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CalMsgAdapter extends ArrayAdapter<Bean> {

	/**
	 * Layout resource inflated for each new row; the same id is passed to the ArrayAdapter
	 * constructor.
	 */
	private int res;
	private Activity activity;
	private CalendarMessageFragment fragment;
	/**
	 * Copy of the row last chosen for forwarding, set just before the forward screen starts; it
	 * stays null until a forward happens.
	 */
	public Bean clickItem;

	public CalMsgAdapter(Context context, int textViewResourceId,
			List<Bean> objects) {
		super(context, textViewResourceId, objects);
		this.res = textViewResourceId;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setFragment(CalendarMessageFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * Holds a row's child views so findViewById runs once per inflated row; the holder is stored
	 * as the row's tag.
	 */
	private static class ShareContactViewHolder {
		public TextView oldmessage;// 历史消息
		public TextView timestamp;// 时间戳
		public TextView title;// 标题
		public ImageView avatar;// 头像
		public TextView CAL_END_TIME;
		public TextView CAL_START_TIME;
		public TextView DEPT_NAME;
		public TextView USER_NAME;
		public TextView POSITION;
		public TextView FULL_DAY;
		public LinearLayout ll_container;
		public LinearLayout ll_location_detail;
		public LinearLayout ll_cal_notice_person;
		public TextView biaoti;
		public TextView neirong;
		public TextView location;
		public TextView msg_time;
		public TextView time_cal;
		public TextView tv_done_users;
		public LinearLayout ll_time_start;
		public LinearLayout ll_time_end;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ShareContactViewHolder holder = null;
		// A recycled row carries its holder in its tag; a row with no tag is replaced by a fresh
		// inflation below.
		if (convertView != null) {
			holder = (ShareContactViewHolder) convertView.getTag();
		}
		if (holder == null) {
			convertView = View.inflate(getContext(), res, null);
			holder = new ShareContactViewHolder();
			holder.oldmessage = convertView.findViewById(R.id.old_message);
			holder.timestamp = convertView.findViewById(R.id.timestamp);
			holder.title = convertView.findViewById(com.melmeza.R.id.title);
			holder.avatar = convertView.findViewById(R.id.avatar);
			holder.CAL_END_TIME = convertView.findViewById(R.id.end_time);
			holder.CAL_START_TIME = convertView.findViewById(R.id.start_time);
			holder.DEPT_NAME = convertView.findViewById(R.id.DEPT_NAME);
			holder.tv_done_users = convertView.findViewById(R.id.tv_done_users);
			holder.USER_NAME = convertView.findViewById(R.id.USER_NAME);
			holder.POSITION = convertView.findViewById(R.id.POSITION);
			holder.FULL_DAY = convertView.findViewById(R.id.FULL_DAY);
			holder.ll_container = convertView.findViewById(R.id.ll_container);
			holder.ll_location_detail = convertView.findViewById(R.id.ll_location_detail);
			holder.ll_cal_notice_person = convertView.findViewById(R.id.ll_cal_notice_person);
			holder.biaoti = convertView.findViewById(R.id.row_text_content);
			holder.neirong = convertView.findViewById(R.id.row_time_top2);
			holder.location = convertView.findViewById(R.id.row_text_address);
			holder.msg_time = convertView.findViewById(R.id.msg_time);
			holder.time_cal = convertView.findViewById(R.id.time_cal);
			holder.ll_time_start = convertView.findViewById(R.id.ll_time_start);
			holder.ll_time_end = convertView.findViewById(R.id.ll_time_end);

			convertView.setTag(holder);
		}

		// The old_message view is hidden on every bind, so it never shows in this list.
		holder.oldmessage.setVisibility(View.GONE);
		final Bean item = getItem(position);
		// 取得时间戳
		String time_stamp_str = item.getStr("TIME_STAMP");
		long time_stamp;// 时间戳
		// A missing TIME_STAMP falls back to the current time, so the header logic treats the row
		// as sent now.
		if (StringUtils.isNotEmpty(time_stamp_str)) {
			time_stamp = Long.parseLong(time_stamp_str);
		} else {
			time_stamp = System.currentTimeMillis();
		}
		String calTitle = item.getStr("CAL_TITLE");
		String calSummary = item.getStr("CAL_SUMMARY");
		String calLocation = item.getStr("CAL_POSITION");
		String creatTime = item.getStr("C_TIME");//创建时间
		String startTime = item.getStr("S_TIME");
		String endTime = item.getStr("E_TIME");
		String userPost = item.getStr("USER_POST");//岗位
		String userDept = item.getStr("USER_DEPT");//部门

		String userName = item.getStr("F_NAME");
		String userCode = item.getStr("F_CODE");
		
		String doneUsersName = item.getStr("DONE_USERS_NAME");
		// Both branches set visibility because a recycled row keeps whatever state its previous
		// item left.
		if (StringUtils.isNotEmpty(doneUsersName)) {
			holder.ll_cal_notice_person.setVisibility(View.VISIBLE);
			holder.tv_done_users.setText(doneUsersName);
		} else {
			holder.ll_cal_notice_person.setVisibility(View.GONE);
		}

		if (holder.timestamp != null) {
			String nowTime = DateUtils.getTimestampString(new Date(time_stamp));
			// The first row always shows its timestamp, provided the formatted string is
			// non-empty.
			if (position == 0) {
				if (StringUtils.isNotEmpty(nowTime)) {
					holder.timestamp.setText(nowTime);
					holder.timestamp.setVisibility(View.VISIBLE);
				}
			} else {
				// 与上一条消息时间相近时隐藏时间戳
				String timeStamp = getItem(position - 1).getStr("TIME_STAMP");
				long oldtime_stamp;// 时间戳
				if (timeStamp.isEmpty()) {
					String cTime = getItem(position - 1).getStr("C_TIME");//创建时间
					Date date = DateUtils.stringToDate(cTime);
					oldtime_stamp = date.getTime();
				} else {
					oldtime_stamp = Long.parseLong(timeStamp);
				}
				DateUtils.getTimestampString(new Date(oldtime_stamp));
				// Rows close in time to the one above hide the header, so a run of nearby messages
				// shares a single timestamp.
				if (!DateUtils.isCloseEnough(time_stamp, oldtime_stamp)) {
					holder.timestamp.setText(nowTime);
					holder.timestamp.setVisibility(View.VISIBLE);
				} else {
					holder.timestamp.setVisibility(View.GONE);
				}
			}
		}
		holder.title.setText("相关日程通知");
		//开始时间、结束时间比较
		try {
			// The first ten characters of a "yyyy-MM-dd ..." string are the date part; a shorter
			// or null value throws and is caught below, which skips all the time formatting for
			// this row.
			String startTime_YMD = startTime.substring(0, 10);
			String endTime_YMD = endTime.substring(0, 10);
			String creat_YMD = startTime_YMD;
			// The displayed date is C_TIME when present, otherwise the start date.
			if (null != creatTime) {
				creat_YMD = creatTime;
			}
			Date CreateTime = DateUtils.stringToDate(creat_YMD);
			SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日");
			String ds = format.format(CreateTime);

			String dateTimeStr = DateUtils.getWeekStr(CreateTime);
			String date = ds + "  " +dateTimeStr;

			holder.msg_time.setVisibility(View.VISIBLE);
			// Dropping the first five characters removes "yyyy年", leaving "MM月dd日" for msg_time,
			// while time_cal gets the full date plus the week string.
			holder.msg_time.setText(ds.substring(5, ds.length()));
			holder.time_cal.setText(date);

			// isShorTime is true when the start and end fall on different days.
			boolean isShorTime = true;
			if (startTime_YMD.equals(endTime_YMD)){
				isShorTime = false;
			}

			// All-day or multi-day events get week-style times from detailTimeForWeek; same-day
			// timed events get hour-style times from detailTimeForHour. Both branches show both
			// time rows and hide FULL_DAY.
			if (item.getStr("FULL_DAY").equals("1") || isShorTime) {
				holder.ll_time_start.setVisibility(View.VISIBLE);
				holder.ll_time_end.setVisibility(View.VISIBLE);
				holder.CAL_START_TIME.setText(CalenSetValMgr.detailTimeForWeek(startTime));
				holder.CAL_END_TIME.setText(CalenSetValMgr.detailTimeForWeek(endTime));
				holder.FULL_DAY.setVisibility(View.GONE);
			} else{
				holder.ll_time_start.setVisibility(View.VISIBLE);
				holder.ll_time_end.setVisibility(View.VISIBLE);
				holder.CAL_START_TIME.setText(CalenSetValMgr.detailTimeForHour(startTime));
				holder.CAL_END_TIME.setText(CalenSetValMgr.detailTimeForHour(endTime));
				holder.FULL_DAY.setVisibility(View.GONE);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}

		// The avatar URL is derived from F_CODE; the image options are built from F_NAME and
		// BuildConfig.userImageOptionsShowtextNum.
		final String defeultUri = ImagebaseUtils.getUserIconUrl(userCode);
		ImageLoaderService.getInstance().displayImage(defeultUri, holder.avatar,
				ImagebaseUtils.getUserImageOptions(userName, holder.avatar, BuildConfig.userImageOptionsShowtextNum), ImageLoaderParam.getIconImageParam());
		holder.POSITION.setText(userPost);
		holder.DEPT_NAME.setText(userDept);
		holder.USER_NAME.setText(userName);
		holder.biaoti.setText(calTitle);
		if (!calSummary.equals("")){
			holder.neirong.setVisibility(View.GONE);
			holder.neirong.setText(calSummary);
		}else {
			holder.neirong.setVisibility(View.GONE);
		}
		// The location block appears only when CAL_POSITION is non-empty.
		if (!calLocation.equals("")){
			holder.ll_location_detail.setVisibility(View.VISIBLE);
			holder.location.setText(calLocation);
		}else {
			holder.ll_location_detail.setVisibility(View.GONE);
		}
		holder.biaoti.setMaxLines(2);

		holder.ll_container.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without a network the user gets a toast and the detail screen is not opened.
				if (!NetUtils.hasNetwork(EChatApp.applicationContext)) {
					ToastUtils.shortMsg("连接网络后，才能查看日程消息详情。");
					return;
				}

				OpenCalHelper.startCalShowActivity(activity,item.getStr("CALNOTICE_ID"), true);
			}
		});

		holder.ll_container.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				List<CommonMenuItem> menuItemList = new ArrayList<>();
				// The codes "delete" and "forward" are matched by the switch below, which reads
				// the tapped item from the view's tag.
				menuItemList.add(CommonMenuItem.create("delete",getContext().getResources().getString(com.melmeza.base.R.string.delete)));
				menuItemList.add(CommonMenuItem.create("forward",getContext().getResources().getString(com.melmeza.base.R.string.forward)));
				final CommonMenuDialog dialog = new CommonMenuDialog(activity, menuItemList);
				dialog.itemClick(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						CommonMenuItem menu = (CommonMenuItem) v.getTag();
						if (menu != null) {
							switch (menu.getCode()) {
								case "delete":
				        			// Deletes by the Bean's id, then the fragment reloads its data
				        			// and notifyDataSetChanged redraws the list.
				        			new CalendarNoticeDao().delete(item.getId());
				        			fragment.getData();
				        			notifyDataSetChanged();
									break;
								case "forward":
									Intent intent = new Intent(activity, ForwardActivity.class);
									// clickItem is set before startActivity, so the copy is
									// already in place when the forward screen opens.
									clickItem = item.copyOf();
									activity.startActivity(intent);
									break;
								default:
									break;
							}
						}
					}
				});

				// Returning true consumes the long press, so the row's click listener does not
				// also fire.
				return true;
			}
		});

		return convertView;
	}

}
