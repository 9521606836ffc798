/*
 * Home screen of the flow centre. On creation it stores the app id and base URL in FlowCentreMgr
 * for the other flow screens, then shows the common flows saved in the local FlowCommDao. Each
 * onResume fetches the ring-chart ratio, the counts and the common-flow list from the server,
 * saves every row locally and shows the list. Tapping a row opens its URL in the web view; a long
 * press offers delete, which removes the row on the server first, then locally, and then reloads
 * from the DAO. The bar's add button opens FlowCategoryActivity.
 */
package com.melmeza.cochat.flowcentre.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.dialog.CommonMenuDialog;
import com.melmeza.cochat.flowcentre.adapter.CommonFlowMainAdapter;
import com.melmeza.cochat.flowcentre.widget.NoScrollView;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.webview.WebviewParam;
import com.melmeza.cochat.webview.utils.OpenUrlUtils;
import com.melmeza.cochat.widget.PieRingView;
import com.melmeza.echat.R;
import com.melmeza.function.app.service.AppDefMgr;
import com.melmeza.function.app.service.EMAppDef;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.flowcentre.dao.FlowCommDao;
import com.melmeza.function.flowcentre.service.FlowCentreMgr;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.ArrayList;
import java.util.List;

public class FlowCentreMainActivity extends BaseActivity {

	private NoScrollView list;
	private PieRingView chart;
	private TextView tv_cishu;
	private TextView tv_tiaoshu;
	private TextView tv_time_effiency;
	private EMAppDef appDef;
	private String appId;
	private List<Bean> dataList = new ArrayList<>();
	private CommonFlowMainAdapter adapter;
	/**
	 * Created in loadLocalData, which initData calls, so it exists before deleteComm or
	 * getDataFromServer use it.
	 */
	private FlowCommDao flowCommDao;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_flow_centre);
		setBarTitle(com.melmeza.base.R.string.flow_centre);
		// rightListener is a field initializer, so it is already set when onCreate runs.
		setBarRightDrawable(R.drawable.add, rightListener);
		initView();
		initData();
		initEvent();
	}

	private void initView() {
		LinearLayout ll_whole = (LinearLayout) findViewById(R.id.ll_whole);
		ll_whole.setFocusable(true);
		ll_whole.setFocusableInTouchMode(true);
		// The outer layout takes focus itself, so no child view holds focus when the screen opens.
		ll_whole.requestFocus();

		TextView tv_empty = (TextView) findViewById(R.id.tv_empty);
		list = (NoScrollView) findViewById(R.id.list);
		list.setEmptyView(tv_empty);
		chart = (PieRingView) findViewById(R.id.pie_chart);
		tv_cishu = (TextView) findViewById(R.id.tv_cishu);
		tv_tiaoshu = (TextView) findViewById(R.id.tv_tiaoshu);
		tv_time_effiency = (TextView) findViewById(R.id.tv_time_effiency);
	}

	private void initData() {


		// The app for this id must be registered, because its ext config supplies the URL stored
		// below.
		appId = getIntent().getStringExtra("@APP_ID@");
		appDef = AppDefMgr.instance().getApp(IDUtils.getId(appId));
		//保存基本数据
		FlowCentreMgr.setAppId(appId);
		// The base URL comes from the URL key of the app's ext config.
		FlowCentreMgr.setUrl(appDef.getExtConfig().getStr("URL"));

		adapter = new CommonFlowMainAdapter(this, dataList);
		list.setAdapter(adapter);
		// Saved rows are shown at once; the server refresh follows in onResume.
		loadLocalData();
	}

	private void initEvent() {

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				Bean detailBean = (Bean) adapter.getItem(position);
				String url = detailBean.getStr("MENU_APP_URL");
				String fullId = IDUtils.getFullId(appId, IDUtils.IDType.TYPE_APP);
				// Same param nesting as the detail screen, using this row's MENU_APP_URL and
				// MENU_TITLE.
				WebviewParam param = WebviewParam.toParam(null,detailBean.getStr("MENU_TITLE"),null, WebviewParam.toParam(appDef,url,fullId));
				OpenUrlUtils.open(FlowCentreMainActivity.this, param);
			}
		});

		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				final Bean bean = (Bean) adapter.getItem(position);
				List<CommonMenuItem> menuList = new ArrayList<>();
				// The menu has one entry, so any item click means delete.
				menuList.add(CommonMenuItem.create("DELETE", getString(com.melmeza.base.R.string.delete)));
				final CommonMenuDialog dialog = new CommonMenuDialog(FlowCentreMainActivity.this, menuList);
				dialog.itemClick(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// The row's ID field is the key for both the server delete and the local
						// one.
						deleteComm(bean.getStr("ID"));
					}
				});
				return true;
			}
		});
	}

	/**
	 * 删除常用流程的
	 */
	public void deleteComm(final String id) {
		// The local row is removed only after the server confirms, and the list is then reread
		// from the DAO on the UI thread.
		showLoadingDlg("");
		FlowCentreMgr.delCommFlow(id, new CmdCallback() {
			@Override
			public void onSuccess(OutBean outBean) {
				cancelLoadingDlg();
				flowCommDao.delete(id);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadLocalData();
					}
				});
			}

			@Override
			public void onError(OutBean outBean) {
				cancelLoadingDlg();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// On failure the local data is left as it was, and only a toast is shown.
						ToastUtils.shortMsg(getString(com.melmeza.base.R.string.Delete_failed));
					}
				});
			}
		});
	}

	private void loadLocalData() {
		// A new DAO is made on each call. Whatever finds(null) returns replaces the shown rows
		// completely.
		flowCommDao = new FlowCommDao();
		List<Bean> beanList = flowCommDao.finds(null);
		dataList.clear();
		dataList.addAll(beanList);
		adapter.notifyDataSetChanged();
	}

	private View.OnClickListener rightListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(FlowCentreMainActivity.this, FlowCategoryActivity.class);
			startActivity(intent);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// This runs after onCreate and again on every return, for example from the category
		// screen, so the stats and list refresh each time.
		getDataFromServer();
	}

	private void getDataFromServer() {
		showLoadingDlg("");
		FlowCentreMgr.getCommFlow(EMSessionManager.getLoginInfo().getCode(), new CmdCallback() {
			@Override
			public void onSuccess(final OutBean outBean) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						cancelLoadingDlg();
						Bean data = JsonUtils.toBean(outBean.getStr("data"));
						// The finish value is turned by getRatio into the string the ring chart
						// takes.
						String biliStr = FlowCentreMgr.getRatio(data.getStr("finish"));
						chart.setRingBlockNum(biliStr);
						tv_cishu.setText(data.getStr("start"));
						tv_tiaoshu.setText(data.getStr("pass"));
						List<Bean> listBean = data.getList("list");
						// Each server row is saved locally. Since every pass replaces dataList
						// with the same listBean, the end result is listBean itself; an empty list
						// leaves the shown rows unchanged.
						for (Bean bean : listBean) {
							flowCommDao.save(bean);
							dataList.clear();
							dataList.addAll(listBean);
						}
						adapter.notifyDataSetChanged();
					}
				});
			}

			@Override
			public void onError(OutBean outBean) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						cancelLoadingDlg();
					}
				});
			}
		});
	}

}
