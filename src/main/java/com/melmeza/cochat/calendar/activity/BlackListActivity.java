/*
 * Lists the user's blacklisted contacts and lets the user filter them by typed text. onCreate
 * starts the request with ShareManager.getBlackList and then builds the adapter. The success
 * callback runs on the UI thread through runOnUiThread. There it stores the response rows, and
 * getBlackList copies them into blackList, the same list the adapter was given, and sorts them.
 * Finally the callback notifies the adapter. A failed request is only logged, so the list stays
 * empty and the hint view shows.
 */
package com.melmeza.cochat.calendar.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.Trans2PinYin;
import com.melmeza.cochat.calendar.adpter.BlackListAdapter;
import com.melmeza.cochat.friends.fragment.MYcollections;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.calendar.manager.ShareManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class BlackListActivity extends BaseActivity {

	private ListView listView;
	/**
	 * Raw rows from the latest successful response; getBlackList reads this, so it must be set
	 * before that call.
	 */
	private List<Bean> list;
	private BlackListAdapter adapter;
	/**
	 * The list instance the adapter holds; it is filled in place rather than replaced, so the
	 * adapter sees every change.
	 */
	private ArrayList<Bean> blackList;
	private EditText query;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_black_list2);
		//初始化输入控件
		query=(EditText) findViewById(R.id.query);
		query.addTextChangedListener(new TextWatcher() {


			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs on every edit; an empty string is passed when the box is cleared, and
				// matching is left to the adapter's filter.
				adapter.getFilter().filter(query.getText().toString());
			}
		});

		setBarTitle("黑名单");
		// Created before the request and before the adapter, so both refer to this same instance.
		blackList = new ArrayList<Bean>();
		ShareManager.getBlackList(new Bean(), new ShortConnHandler() {

			@Override
			public void onSuccess(final OutBean outBean) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Adapter updates must happen on the UI thread, which is why this work is
						// wrapped in runOnUiThread.
						list = outBean.getDataList();
						getBlackList();
						adapter.notifyDataSetChanged();
					}
				});
			}

			@Override
			public void onError(OutBean outBean) {
				EMLog.e("ERROR,", outBean.getRealErrorMsg());
			}
		});
		listView = (ListView) findViewById(R.id.lv_black_list);
		TextView tv_hint = (TextView) findViewById(R.id.tv_hint);
		// The hint stays visible while the adapter reports no rows, for example before the
		// response arrives.
		listView.setEmptyView(tv_hint);
		adapter = new BlackListAdapter(BlackListActivity.this, blackList,
				R.layout.item_black_list,listView);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollerState) {
				// When the user starts dragging the list, any items that are open in the adapter
				// are closed first.
				if (SCROLL_STATE_TOUCH_SCROLL == scrollerState) {
					adapter.closeAllItems();
				}
			}

			@Override
			public void onScroll(AbsListView absListView, int i, int i1, int i2) {
			}
		});
	}
	/**
	 * For each response row, copies FROM_PERSON__NAME into NAME, stores the value
	 * Trans2PinYin.toShouzimuCapital returns for that name as HEADER, and appends the row to
	 * blackList. It then sorts the whole list. Rows are appended, not replaced, and the caller
	 * must set list to a non-null value first.
	 */
	public void getBlackList() {
		for (int i = 0; i < list.size(); i++) {
			Bean bean = list.get(i);
			String NAME = bean.getStr("FROM_PERSON__NAME");
			bean.set("NAME", NAME);
			// Called only for its effect; the returned instance is discarded before the static
			// conversion below.
			Trans2PinYin.getInstance();
			bean.set("HEADER", Trans2PinYin.toShouzimuCapital(bean.getStr("NAME")));
			blackList.add(bean);
		}
		// Orders by plain String.compareTo on HEADER, so the ordering is case-sensitive and
		// lexicographic.
		MYcollections.sort(blackList, new Comparator<Bean>() {
			@Override
			public int compare(Bean lhs, Bean rhs) {
				return lhs.getStr("HEADER").compareTo(rhs.getStr("HEADER"));

			}
		});

	}
}
