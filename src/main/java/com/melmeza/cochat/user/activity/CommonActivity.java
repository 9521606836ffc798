/*
 * Shows the saved list of common opinions, with a footer row that opens AddCommonActivity to add
 * one. Rows come from FlowMindDao.finds(null), are loaded once in initData and reloaded in every
 * onResume, so an entry added on the other screen appears on return. A tap returns the chosen Bean
 * to the caller as the "ok" result extra and finishes. A long press offers a single delete action
 * that removes the row by its CLIENT_ID and reloads the list.
 */
package com.melmeza.cochat.user.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.melmeza.base.R;
import com.melmeza.base.bean.Bean;
import com.melmeza.cochat.adapter.CommonAdviceAdapter;
import com.melmeza.cochat.dialog.CommonMenuDialog;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.function.dao.FlowMindDao;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CommonActivity extends BaseActivity {
	private ListView changyong_list;
	private RelativeLayout rl_add_yijian;
	private CommonAdviceAdapter adapter;
	/**
	 * Shared with the adapter, so it is refilled in place (clear then addAll) rather than
	 * replaced, keeping the adapter's reference valid.
	 */
	private List<Bean> titleList = new ArrayList<>();

	private FlowMindDao flowMindDao;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.melmeza.echat.R.layout.activity_common);

		setBarTitle("常用意见");

		initView();
		initData();
		initEvent();

	}

	private void initView() {
		changyong_list = (ListView) findViewById(com.melmeza.echat.R.id.changyong_list);
		View footerView = View.inflate(this, com.melmeza.echat.R.layout.layout_yijian, null);
		rl_add_yijian = (RelativeLayout) footerView.findViewById(com.melmeza.echat.R.id.rl_add_yijian);
		// The add row is a list footer rather than a fixed view, so it scrolls in after the last
		// opinion.
		changyong_list.addFooterView(footerView);

	}

	private void initData() {
		HashMap<String, Bean> map = (HashMap<String, Bean>) getIntent().getSerializableExtra("list");
		new Bean(map);

		// The DAO is created here, before onResume runs loadLocalData, which depends on it.
		flowMindDao = new FlowMindDao();
		List<Bean> beanList = flowMindDao.finds(null);
		titleList.addAll(beanList);

		adapter = new CommonAdviceAdapter(this, titleList);
		changyong_list.setAdapter(adapter);
	}

	private void initEvent() {
		rl_add_yijian.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(CommonActivity.this, AddCommonActivity.class));
			}
		});
		changyong_list.setOnItemClickListener(listener);
		changyong_list.setOnItemLongClickListener(longClickListener);
	}

	@Override
	protected void onResume() {
		super.onResume();

		loadLocalData();
	}

	private void loadLocalData() {
		List<Bean> beanList = flowMindDao.finds(null);
		titleList.clear();
		// After clear and addAll, notifyDataSetChanged is required for the ListView to redraw the
		// new contents.
		titleList.addAll(beanList);
		adapter.notifyDataSetChanged();
	}

	private AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
			List<CommonMenuItem> menuList = new ArrayList<>();
			// The menu has one entry, so any item click in the dialog is treated as delete.
			menuList.add(CommonMenuItem.create("DELETE", getString(R.string.delete)));
			final CommonMenuDialog dialog = new CommonMenuDialog(CommonActivity.this, menuList);
			dialog.itemClick(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// Looks up the row through the position captured when the long press happened.
					String clientId = adapter.getItem(position).getStr("CLIENT_ID");
					flowMindDao.delete(clientId);
					loadLocalData();
				}
			});

			// Returning true consumes the long press so the normal item click does not also fire
			// and close the screen.
			return true;
		}
	};
	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Bean itemBean = adapter.getItem(position);
			// The caller reads the chosen opinion from the "ok" extra when the result is
			// RESULT_OK.
			setResult(RESULT_OK, new Intent().putExtra("ok", itemBean));
			finish();
		}
	};
}
