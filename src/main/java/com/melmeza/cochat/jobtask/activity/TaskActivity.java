/*
 * Shows the user's tasks from local storage and keeps them in step with the server. Every remote
 * load, whether from onResume, pull-to-refresh or the task refresh broadcast, calls
 * TaskNetService.updateFromRemote. On success it syncs local data through TaskManager, and on
 * either outcome it ends the spinner on the UI thread and reloads the list from TaskService.
 * Tapping a row opens that task's moments, a long press offers local deletion, and the title bar
 * button opens the create screen.
 */
package com.melmeza.cochat.jobtask.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView.RecyclerListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.library.PullToRefreshBase;
import com.library.PullToRefreshBase.Mode;
import com.library.PullToRefreshBase.OnRefreshListener;
import com.library.PullToRefreshListView;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.cochat.dialog.CommonMenuDialog;
import com.melmeza.cochat.jobtask.adapter.TaskListAdapter;
import com.melmeza.cochat.jobtask.adapter.TaskListAdapter.Holder;
import com.melmeza.echat.R;
import com.melmeza.function.jobTask.manager.TaskManager;
import com.melmeza.function.jobTask.services.TaskNetService;
import com.melmeza.function.jobTask.services.TaskService;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TaskActivity extends TaskBaseActivity {
    /**
     * Intent extra key carrying a task's primary key; TaskDetailMsgActivity reads the same key.
     */
    public final static String TASK_ID = "taskId";
    private PullToRefreshListView refreshListView;
    private TaskListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task);
        findViews();
        handleTopMenu();
        // Local data is shown at once, before any remote load finishes.
        loadLocalData();
        refreshListView.setMode(Mode.PULL_FROM_START);
        ListView actualListView = refreshListView.getRefreshableView();
        actualListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
                // The row's tag is the adapter's Holder, whose _PK_ is passed on as the task id.
                Holder holder = (Holder) view.getTag();
                Intent toTaskMoments = new Intent(TaskActivity.this, TaskMomentsActivity.class);
                toTaskMoments.putExtra(TASK_ID, holder._PK_);
                startActivity(toTaskMoments);
            }
        });
        actualListView.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
                List<CommonMenuItem> menuItems = new ArrayList<>();
                menuItems.add(CommonMenuItem.create("DELETE", "删除"));
                final CommonMenuDialog dialog = new CommonMenuDialog(TaskActivity.this, menuItems);
                dialog.itemClick(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        CommonMenuItem clickMenuItem = (CommonMenuItem) v.getTag();
                        if (clickMenuItem.getCode().equals("DELETE")){
                            // Only rows tagged with a Holder are deleted. The task is removed
                            // through TaskService and the list is reloaded from local data at
                            // once.
                            if (view.getTag() != null && view.getTag() instanceof Holder) {
                                Holder holder = (Holder) view.getTag();
                                TaskService.instance().delete(holder._PK_);
                                loadLocalData();
                            }
                        }
                    }
                });
                return true;
            }
        });
        // Recycled rows get the default avatar back and lose their status, unread-count and
        // red-flag views, so a reused row does not show another task's state before it is bound
        // again.
        actualListView.setRecyclerListener(new RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                if (view.getTag() != null) {
                    Holder holder = (Holder) view.getTag();
                    holder.avatar.setImageDrawable(getResources().getDrawable(R.drawable.default_avatar));
                    for (View goneView : new View[] { holder.msg_state, holder.unread_msg_number, holder.red_flag }) {
                        goneView.setVisibility(View.GONE);
                    }
                }
            }
        });
        // Pull-to-refresh stamps the label with the current time and loads with the minimum-delay
        // option.
        refreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.getTimestampString(new Date(System.currentTimeMillis()));
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                loadRemoteData(true);
            }
        });
        // A broadcast with this action starts a remote load without the delay, so other screens
        // can make this list reload.
        registerReceiver("ACTION_NAME_TASK_REFRESH", new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                loadRemoteData(false);
            }
        });
    }

    @Override
    protected void onResume() {
        // Each return to the screen fetches from the server again.
        loadRemoteData(false);
        super.onResume();
    }

    /**
     * When ifDelay is true, the spinner is kept for at least one second. Example: a reply after
     * 300 ms sleeps 700 ms, and a reply after 1200 ms does not sleep. The sleep happens on the
     * callback's thread, before the UI update is posted.
     */
    private void loadRemoteData(final boolean ifDelay) {
        final long startTime = System.currentTimeMillis();
        TaskNetService.updateFromRemote(this, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                TaskManager.syncLocalTaskData();
                if (ifDelay) {
                    long endTime = System.currentTimeMillis();
                    if (endTime - startTime < 1000) {
                        try {
                            Thread.sleep(1000 - (endTime - startTime));
                        } catch (Exception e) {
                        }
                    }
                }
                onRefreshComplete();
            }

            @Override
            public void onError(OutBean outBean) {
                // Even on error the spinner ends and the local list is reloaded.
                onRefreshComplete();
                EMLog.e("ERROR,", outBean.getRealErrorMsg());
            }
        });
    }

    private void onRefreshComplete() {
        // The network callbacks may run off the UI thread, so ending the refresh and rebinding the
        // adapter are posted to it.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                refreshListView.onRefreshComplete();
                loadLocalData();
            }
        });

    }

    /**
     *  刷新
     */
    private void loadLocalData() {
        List<Bean> list = TaskService.instance().getMyTaskList();
        // A null result becomes an empty list, so the empty view with the create hint shows
        // instead of a failure.
        if (list == null) {
            list = new ArrayList<Bean>();
        }
        // The adapter is built once; later loads hand it the new list through its own
        // notifyDataSetChanged overload.
        if (adapter == null) {
            adapter = new TaskListAdapter(this, list);
            refreshListView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged(list);
        }
    }

    private void findViews() {
        setBarTitle(com.melmeza.base.R.string.task_title);
        refreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        TextView emptyView = (TextView) View.inflate(this, com.melmeza.base.R.layout.pull_to_refresh_empty, null);
        emptyView.setText(getString(com.melmeza.base.R.string.task_create_tag));
        refreshListView.setEmptyView(emptyView);
    }

    private void handleTopMenu() {
        setBarRightText("新建", new OnClickListener() {

            public void onClick(View v) {
                Intent create = new Intent(TaskActivity.this, CreateTaskActivityActivity.class);
                startActivity(create);
            }
        });
    }

}
