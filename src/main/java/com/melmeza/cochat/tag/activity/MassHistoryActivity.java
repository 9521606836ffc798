/*
 * Shows the history of mass messages sent to one tag and lets the user start a new one. onCreate
 * reads the tag id, user codes and user names from the intent and wires the compose button to
 * CreatMassActivity, passing them along. onResume then queries the server for the history and
 * binds the result to the list on the UI thread. delItem and delAll ask the server to delete
 * entries and change the local list only in their success callbacks.
 */
package com.melmeza.cochat.tag.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.cochat.tag.adapter.MassAdapter;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.services.UserLoginInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 群发历史记录
 */
public class MassHistoryActivity extends BaseActivity {
	
	private ListView massList;

	private MassAdapter adapter;

	/**
	 * The history query replaces this list, and the adapter is built on the new instance, so later
	 * removals in delItem and delAll show up after notifyDataSetChanged.
	 */
	private List<Bean> dataList = new ArrayList<>();

	/**
	 * Read once in onCreate; tag_Id scopes every server call here, and all three are forwarded
	 * unchanged to the compose screen.
	 */
	private String tag_Id,user_Codes,user_Names;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mass_history);
		massList = (ListView) findViewById(R.id.massList);
		tag_Id = getIntent().getStringExtra("TAG_ID");
		user_Codes = getIntent().getStringExtra("USER_CODES");
		user_Names = getIntent().getStringExtra("USER_NAMES");
		setBarTitle("群发历史消息");

		findViewById(R.id.tv_newMessage).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MassHistoryActivity.this, CreatMassActivity.class);
				intent.putExtra("TAG_ID", tag_Id);
				intent.putExtra("USER_CODES", user_Codes);
				intent.putExtra("USER_NAMES", user_Names);

				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Querying here rather than in onCreate reloads the history each time the screen returns
		// to the front, for example after a message is sent from the compose screen.
		queryHistoryMessage();
	}

	private void queryHistoryMessage() {
		UserLoginInfo currUser =  EMSessionManager.getLoginInfo();
		Bean param = new Bean();
		param.set("FROM_ID",currUser.getStr("USER_CODE"));
		param.set("FROM_NAME",currUser.getName());
		param.set("TAG_ID", tag_Id);
		ShortConnection.doAct("CC_COMM_TAGS", "getTagMessage", param, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean outBean) {
				Log.d("获取标签历史记录！","获取标签历史记录！");
				final List<Bean> newList = outBean.getDataList();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The old list is emptied before the field is pointed at the server's
						// list, and a new adapter is made for it.
						dataList.clear();
						dataList = newList;
						adapter = new MassAdapter(MassHistoryActivity.this, dataList);
						massList.setAdapter(adapter);
						// Selects the last row, e.g. with 5 messages this is position 4.
						massList.setSelection(massList.getCount() - 1);
					}
				});
			}

			@Override
			public void onError(OutBean outBean) {
				Log.d("获取标签历史记录！","获取标签历史记录！");
			}
		});

	}

	/**
	 * 删除单条历史消息
	 * @param position
	 */
	public void delItem(final int position) {
		// position indexes dataList; only the entry's ID goes to the server, and the local row is
		// removed only after the server reports success.
		String id = dataList.get(position).getStr("ID");
		Bean param = new Bean();
		param.set("ID", id);
		ShortConnection.doAct("CC_COMM_TAGS", "delTagMessage", param, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean outBean) {
				Log.d("删除单条标签成功！=====", "删除单条标签成功！");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dataList.remove(position);
						adapter.notifyDataSetChanged();
					}
				});
			}

			@Override
			public void onError(OutBean outBean) {
				Log.d("删除单条标签失败！=====", "删除单条标签失败！");
			}
		});
	}

	/**
	 * Clears, on the server, every message for this tag sent by the current user; relies on
	 * adapter having been set by a successful history query before the success callback runs.
	 */
	public void delAll() {
		UserLoginInfo currUser = EMSessionManager.getLoginInfo();
		Bean param = new Bean();
		param.set("FROM_ID",currUser.getStr("USER_CODE"));
		param.set("TAG_ID", tag_Id);
		ShortConnection.doAct("CC_COMM_TAGS", "clearTagMessages", param, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean outBean) {
				Log.d("1", "1");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dataList.clear();
						adapter.notifyDataSetChanged();
					}
				});
			}

			@Override
			public void onError(OutBean outBean) {
				Log.d("2", "2");
			}
		});
	}
}
