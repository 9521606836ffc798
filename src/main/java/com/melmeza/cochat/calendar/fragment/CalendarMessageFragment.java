/*
 * Shows calendar notifications stored in CalendarNoticeDao and lets one of them be forwarded to
 * chosen users or groups. Opening the screen clears the CALENDAR red flag, loads the rows into the
 * list that the adapter wraps, and scrolls to the last row. A later forward broadcast sends the
 * adapter's clickItem to the chosen recipients.
 */
package com.melmeza.cochat.calendar.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melmeza.base.bean.Bean;
import com.melmeza.cochat.calendar.adpter.CalMsgAdapter;
import com.melmeza.cochat.note.TransMessManager;
import com.melmeza.cochat.ui.fragment.BaseFragment;
import com.melmeza.cochat.user.activity.ForwardActivity;
import com.melmeza.echat.R;
import com.melmeza.function.dao.CalendarNoticeDao;
import com.melmeza.function.dis.RedFlagEventMgr;

import java.util.ArrayList;
import java.util.List;

public class CalendarMessageFragment extends BaseFragment {
	private ListView cal_listview;
	private CalMsgAdapter adapter;
	private List<Bean> data = new ArrayList<>();

	@Override
	public View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_calender_message, container, false);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setBarTitle(getString(com.melmeza.base.R.string.cal_msg));
		RedFlagEventMgr.instance().delete("", "CALENDAR");
		cal_listview = getView().findViewById(R.id.cal_listview);
		// Loads before the adapter is built, so the first layout already has the rows and the
		// scroll below uses the real last index.
		getData();
		adapter = new CalMsgAdapter(getContext(), R.layout.row_message_calendar_richtext, data);
		adapter.setActivity(getActivity());
		adapter.setFragment(this);
		cal_listview.setAdapter(adapter);

		cal_listview.setSelection(data.size() - 1);
		registerReceiver("ACTION_FORWARD_USER_OR_GROUP_OR_TASK", receiver);
	}

	/**
	 * 消息 获取数据库的数据
	 * 
	 */
	public void getData() {
		CalendarNoticeDao dao = new CalendarNoticeDao();
		// The rows are copied into the existing list instead of replacing the field, because the
		// adapter holds a reference to that list object.
		List<Bean> data = dao.getData();
		this.data.clear();
		this.data.addAll(data);

	}

	/**
	 * 转发接收到的广播
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			ArrayList<String> userList = intent.getStringArrayListExtra(ForwardActivity.userIds);
			ArrayList<String> groupList = intent.getStringArrayListExtra(ForwardActivity.groupIds);
			// User ids take precedence: group ids are used only when the intent carries no user
			// list, and nothing is sent when both are absent.
			if(userList != null){
				TransMessManager.sendCalNotifi(userList, adapter.clickItem);
			}else if(groupList != null){
				TransMessManager.sendCalNotifi(groupList, adapter.clickItem);
			}

		}
	};
}
