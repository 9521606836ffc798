/*
 * Browses an organization tree one node at a time, listing a node's children with paged loading.
 * The starting node arrives as JSON in the "org_info" extra and becomes bean. getOrgUser requests
 * page currentPage of SHOWNUM entries from OrgAddressMgr and posts the result onto the main-thread
 * handler, which appends rows to dateList. Scrolling to the last row loads the next page. Tapping
 * an OTYPE "2" row restarts paging from that node, and tapping an OTYPE "3" row opens
 * UserDetailActivity.
 */
package com.melmeza.cochat.user.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.library.PullToRefreshBase;
import com.library.PullToRefreshListView;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.adapter.OrgUserAdadper;
import com.melmeza.cochat.ui.activity.BaseActivity2;
import com.melmeza.cochat.ui.activity.UserDetailActivity;
import com.melmeza.cochat.user.fragment.SearchFragment;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.news.utils.LogUtil;
import com.melmeza.function.user.manager.OrgAddressMgr;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择组织机构
 * 显示人员全部
 */
public class FindsOrgUserActivity extends BaseActivity2 {
	private PullToRefreshListView listView;
	private ListView innerlistView;
	private LinearLayout no_result_bg;

	private OrgUserAdadper orgUserAdadper;
	/**
	 * Backs the adapter directly; page 1 clears it and later pages append, so its size drives the
	 * paging checks.
	 */
	private ArrayList<Bean> dateList = new ArrayList<>();
	private int SHOWNUM = 20;
	private int currentPage = 1;
	private boolean hasData = true;
	/**
	 * Inflated load-more row whose visibility and child views are switched on and off after each
	 * load and on item taps.
	 */
	private View footview;

	public static String ORG_INFO = "org_info";
	public static String ORG_TITLE = "org_title";
	/**
	 * The node whose children are shown; replaced on each drill-down so later pages load for the
	 * new node.
	 */
	private Bean bean = null;

	@Override
	public void triggerSearch(String query, @Nullable Bundle appSearchData) {
		super.triggerSearch(query, appSearchData);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_finds_org_user);

		listView = (PullToRefreshListView) findViewById(R.id.list);
		no_result_bg = (LinearLayout) findViewById(R.id.no_result_bg);
		footview = View.inflate(this, R.layout.jiazhai, null);

		setBarTitle(getString(R.string.org_contacts));

		innerlistView = listView.getRefreshableView();
		// The no-result view appears automatically while the adapter is empty.
		innerlistView.setEmptyView(no_result_bg);

		orgUserAdadper = new OrgUserAdadper(this, 1, dateList);
		listView.setAdapter(orgUserAdadper);
		listView.setOnItemClickListener(listener);
		listView.setOnLastItemVisibleListener(
				new PullToRefreshBase.OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {
						// A size that is not a multiple of SHOWNUM means the last page came back
						// short, so nothing more is requested; e.g. 40 rows load page 3, while 35
						// rows stop here.
						if(dateList.size()%SHOWNUM != 0){
							return;
						}
						Log.e("dzw","currentPage："+Integer.toString(currentPage));
						isLock = false;
						// Advanced before the request; onError steps it back so the same page is
						// retried on the next scroll.
						currentPage++;
						getOrgUser(bean);
					}
				});

		String orgInfo = getIntent().getStringExtra(ORG_INFO);
		if (StringUtils.isNotEmpty(orgInfo)) {
			bean = JsonUtils.toBean(orgInfo);
		}

		// Without a valid org_info extra nothing loads, and only the generic title stays.
		if (bean != null) {
			setBarTitle(bean.getStr("NAME"));
			getOrgUser(bean);
		}
	}

	private boolean isLock = false;

	private void clickItem(Bean bean) {
		if ("2".equals(bean.getStr("OTYPE"))) {
			// Drilling down resets to page 1 so the success handler clears the parent's rows
			// instead of appending to them.
			currentPage = 1;
			this.bean = bean;
			getOrgUser(bean);
		} else if ("3".equals(bean.getStr("OTYPE"))) {
			// Uses SearchFragment.toUser as the request code for the detail screen.
			startActivityForResult(new Intent(FindsOrgUserActivity.this, UserDetailActivity.class)
					.putExtra("user", bean), SearchFragment.toUser);
		}
	}

	private void getOrgUser(Bean bean) {
		isLock = true;
		LogUtil.longi("dzw","getOrgUser() bean.json:" + JsonUtils.toJson(bean));
		Bean params = new Bean();
		// Queries by the node's ID as PID, plus the login user's code and a page descriptor with
		// NOWPAGE and SHOWNUM.
		params.put("PID", bean.getStr("ID"));
		params.put("NAME", bean.getStr("NAME"));
		params.put("USER_CODE", EMSessionManager.getLoginInfo().getCode());
		params.put("_PAGE_", new Bean().set("NOWPAGE", currentPage).set("SHOWNUM", SHOWNUM));
		showLoadingDlg(null);
		OrgAddressMgr.findOrgUser(params, new CmdCallback() {
			@Override
			public void onSuccess(final OutBean outBean) {
				cancelLoadingDlg();
				LogUtil.longi("dzw","OrgAddressMgr.findOrgUser() 22outBean.json:" + JsonUtils.toJson(outBean));
				// The callback thread may not be the UI thread, so list and view changes are
				// posted to handler, which was created on the main thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Skips the update when the screen is closing while the request was in
						// flight.
						if (isFinishing()) {
							return;
						}
						// Page 1 (first load or drill-down) scrolls to the top and replaces the
						// old rows.
						if (currentPage <= 1) {
							toFirst();
							dateList.clear();
						}
						outBean.get("_PAGE_");
						List<Bean> allList = outBean.getList("CURR_ORG");

						dateList.addAll(allList);
						isLock = true;

						// Both branches disable pull-to-refresh; only the footer visibility
						// differs, shown while a full page suggests more rows.
						if (dateList.size() % SHOWNUM == 0) {
							listView.setMode(PullToRefreshBase.Mode.DISABLED);
							footview.setVisibility(View.VISIBLE);
							footview.findViewById(R.id.pb_load_more).setVisibility(View.VISIBLE);
							footview.findViewById(com.melmeza.R.id.text).setVisibility(View.VISIBLE);
						} else {
							listView.setMode(PullToRefreshBase.Mode.DISABLED);
							footview.setVisibility(View.GONE);
							footview.findViewById(R.id.pb_load_more).setVisibility(View.GONE);
							footview.findViewById(com.melmeza.R.id.text).setVisibility(View.GONE);
						}
						notifyDataSetChanged();
					}
				});
				isLock = false;
			}

			@Override
			public void onError(final OutBean outBean) {
				cancelLoadingDlg();
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Rolls back the increment made before a failed page fetch; page 1 is
						// never reduced below 1.
						if (currentPage > 1) {
							currentPage--;
						}
						ToastUtils.shortMsg("获取网络数据失败");
					}
				});
				isLock = false;
			}
		});
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	public void notifyDataSetChanged() {
		orgUserAdadper.notifyDataSetChanged();
	}

	/**
	 * Double-posts so setSelection runs after the list has processed the new data and laid itself
	 * out.
	 */
	private void toFirst() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listView.post(new Runnable() {
					@Override
					public void run() {
						innerlistView.setSelection(0);
					}
				});
			}
		});
	}


	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// 列表带有下拉刷新头，位置需减一
			Bean bean = orgUserAdadper.getItem(position - 1);
			// The footer is hidden on every tap, before the tapped row is handled.
			footview.setVisibility(View.GONE);
			footview.findViewById(R.id.pb_load_more).setVisibility(View.GONE);
			footview.findViewById(com.melmeza.R.id.text).setVisibility(View.GONE);
			if (bean != null) {
				clickItem(bean);
			}
		}
	};

}
