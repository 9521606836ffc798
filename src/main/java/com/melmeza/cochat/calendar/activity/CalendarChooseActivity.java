/*
 * Lets the user pick a calendar and send it into a chat. The screen hosts CalendarListFragment
 * and, on each resume, hides some of its controls and replaces its list listeners. Tapping an item
 * sends the copyOf result of that item's bean with TransMessManager.sendCalData to the single id
 * in the toChatObjId extra, then closes the screen.
 */
package com.melmeza.cochat.calendar.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.melmeza.base.bean.Bean;
import com.melmeza.cochat.calendar.fragment.CalendarListFragment;
import com.melmeza.cochat.note.TransMessManager;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.calendar.RHCalendar;

import java.util.ArrayList;
import java.util.List;

public class CalendarChooseActivity extends BaseActivity {
	private CalendarListFragment calendarListFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calendar_choose);
		// The handler passed to the fragment does nothing beyond the default message handling.
		calendarListFragment = new CalendarListFragment(messageHandler);
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.fragment_container,
						calendarListFragment)
				.show(calendarListFragment)
				.commit();

	}

	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Runs in onResume because it needs the fragment's view and listView, which do not exist
		// yet in onCreate after an asynchronous commit.
		init();
	}

	private void init() {
		View view = calendarListFragment.getView();
		view.findViewById(R.id.qiehuan).setVisibility(View.GONE);
		view.findViewById(R.id.right_text).setVisibility(View.GONE);
		view.findViewById(R.id.right_image).setVisibility(View.GONE);
		// This replaces any long-click listener the fragment set; returning true consumes the long
		// press.
		calendarListFragment.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
				return true;
			}
		});
		calendarListFragment.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// Any failure, such as a missing item, is only printed, and the screen stays open.
				try{
					RHCalendar rhCalendar = calendarListFragment.calendarAdpter2.getItem(i);
					Bean countData = rhCalendar.getBean();
					List<String> personIds = new ArrayList<>();
					personIds.add(getIntent().getStringExtra("toChatObjId"));
					TransMessManager.sendCalData(personIds, countData.copyOf());
					finish();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
	}
}
