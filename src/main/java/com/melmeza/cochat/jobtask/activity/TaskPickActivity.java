/*
 * Shows the user's task list in a pull-to-refresh list, filled first from local data through
 * TaskService and then updated from the server on every resume and on every pull. Tapping a row
 * does one of two things. Normally it opens TaskMomentsActivity for that task. When the launching
 * intent carries a non-empty "isSend" extra, it broadcasts the chosen task id and posts each
 * message named in the "ids" extra as a feed item to that task. After each server update,
 * loadRemoteData hands off to onRefreshComplete, which stops the spinner and reloads the list from
 * local data.
 */
package com.melmeza.cochat.jobtask.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.library.PullToRefreshBase;
import com.library.PullToRefreshListView;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.jobtask.adapter.TaskListAdapter;
import com.melmeza.echat.R;
import com.melmeza.function.body.ImageMessageBody;
import com.melmeza.function.body.NormalFileMessageBody;
import com.melmeza.function.body.RichTextMsgBody;
import com.melmeza.function.body.TextMessageBody;
import com.melmeza.function.em.EMChatManager;
import com.melmeza.function.em.EMMessage;
import com.melmeza.function.jobTask.services.TaskMomentsServices;
import com.melmeza.function.jobTask.services.TaskNetService;
import com.melmeza.function.jobTask.services.TaskService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TaskPickActivity extends TaskBaseActivity {

	/**
	 * Created by the first loadLocalData call and then reused, so later loads refill this same
	 * adapter instead of replacing it.
	 */
	private TaskListAdapter adapter;
	private PullToRefreshListView refreshListView;
	/**
	 * Intent extra key for the chosen task's primary key, used both in the forward broadcast and
	 * when opening TaskMomentsActivity.
	 */
	public static final String TASK_ID = "TASK_ID";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task);
		findViews();
		// Local data is shown at once, so the list is filled while the server request started in
		// onResume is still running.
		loadLocalData();
		// Only a pull down from the top of the list starts a refresh.
		refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		ListView actualListView = refreshListView.getRefreshableView();
		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				if(StringUtils.isNotEmpty(getIntent().getStringExtra("isSend"))) {
					// The tag is the Holder that TaskListAdapter.getView set on this row, and its
					// _PK_ is the task id.
					TaskListAdapter.Holder holder = (TaskListAdapter.Holder) view.getTag();
					Intent intent = new Intent();
					intent.putExtra(TASK_ID, holder._PK_);
					intent.setAction("ACTION_FORWARD_USER_OR_GROUP_OR_TASK");
					sendBroadcast(intent);
					// Without an "ids" extra only the broadcast is sent, and the screen closes at
					// once.
					ArrayList<String> ids = getIntent().getStringArrayListExtra("ids");
					if(ids==null) {
						finish();
						return;
					}
					// One sendFeed request is made per message id. Any request that succeeds calls
					// finish, so the screen closes after the first success while the other
					// requests carry on.
					for(String msgId:ids) {
						EMMessage msg =  EMChatManager.getInstance().getMessage(msgId);
						Bean bean  = new Bean();
						bean.set("TASK_ID", holder._PK_);
						// Message types not listed reach default, so the bean holds only TASK_ID
						// and no TYPE.
						switch (msg.getType()) {
						case img:
							ImageMessageBody imgBody = (ImageMessageBody) msg.getBody();
							bean.set("IMAGES", imgBody.getRemoteUrl());
							bean.set("LOCAL_IMAGES", imgBody.getLocalThumb().toString());
							bean.set("TYPE", "image");
							break;
						case text:
							TextMessageBody txtBody = (TextMessageBody) msg.getBody();
							bean.set("CONTENT", txtBody.getMessage());
							bean.set("TYPE", "text");
							break;
						case richtext:
							RichTextMsgBody linkBody = (RichTextMsgBody) msg.getBody();
							bean.set("LINK", linkBody.getLink());
							bean.set("TYPE", "link");
							break;
						case file:
							NormalFileMessageBody fileBody = (NormalFileMessageBody) msg.getBody();
							// A file message is sent as a one-element FILES list whose FILE_ID is
							// the file's remote URL.
							List<Bean> fileList = new ArrayList<Bean>();
							Bean fileBean = new Bean().set("FILE_ID", fileBody.getRemoteUrl())
							.set("FILE_NAME", fileBody.getFileName()).set("FILE_SIZE",fileBody.getFileSize());
							fileList.add(fileBean);
							bean.set("FILES", fileList);
							bean.set("TYPE", "file");
						    break;
						default:
							break;
						}
						new TaskMomentsServices(holder._PK_).sendFeed(bean, new ShortConnHandler() {
							@Override
							public void onSuccess(OutBean outBean) {
								showShortMsg("成功");
								// finish is posted through runOnUiThread, so it runs on the main
								// thread whichever thread calls onSuccess.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										finish();
									}
								});
							}

							@Override
							public void onError(OutBean outBean) {
								showShortMsg("失败");
							}
						});
					}
					// In forwarding mode the tap must not also open TaskMomentsActivity below.
					return;
				}
				TaskListAdapter.Holder holder = (TaskListAdapter.Holder) view.getTag();
				Intent intent = new Intent(TaskPickActivity.this, TaskMomentsActivity.class);
				intent.putExtra(TASK_ID, holder._PK_);
				startActivity(intent);
			}
		});
		refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// The pull header shows the time of this refresh as its last-updated label.
				String label = DateUtils.getTimestampString(new Date(System.currentTimeMillis()));
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				loadRemoteData();
			}
		});
	}

	/**
	 * 加载页面时需进行界面刷新
	 */
	@Override
	protected void onResume() {
		// Runs on every resume, including the first one after onCreate, so the list is synced with
		// the server each time the screen is shown.
		loadRemoteData();
		super.onResume();
	}
	
	/**
	 * 加载服务的最新数据
	 */
	private void loadRemoteData() {
		// Start time of the request, used to keep the refresh spinner visible for a minimum time.
		final long startTime = System.currentTimeMillis();
		TaskNetService.updateFromRemote(this, new ShortConnHandler() {

			@Override
			public void onSuccess(OutBean outBean) {
				long endTime = System.currentTimeMillis();
				// 刷新状态至少保持1秒
				if(endTime - startTime < 1000) {
					try {
						Thread.sleep(1000-(endTime - startTime));
					} catch (Exception e) {
					}
				}
			    onRefreshComplete();
			}

			@Override
			public void onError(OutBean outBean) {
				// On failure the spinner is still stopped and the list reloaded from local data,
				// so the pull header does not stay in its loading state.
				onRefreshComplete();
				EMLog.e("ERROR,", outBean.getRealErrorMsg());
			}
		});

	}

	/**
	 * 刷新完成事件
	 */
	private void onRefreshComplete() {
		// Both the list widget and the adapter are touched here, so the work is posted to the UI
		// thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refreshListView.onRefreshComplete();
				loadLocalData();
			}
		});
	}

	/**
	 * 加载本地数据
	 */
	private void loadLocalData() {
		// A null result is treated as an empty list, so the adapter is always given a list.
		List<Bean> list = TaskService.instance().getMyTaskList();
		if(list==null) {
			list = new ArrayList<>();
		}
		if(adapter==null) {
			adapter = new TaskListAdapter(this, list);
			refreshListView.setAdapter(adapter);
		}else {
			adapter.notifyDataSetChanged(list);
		}
	}

	private void findViews() {
		setBarTitle(com.melmeza.base.R.string.task_title);
		refreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
	}
}
