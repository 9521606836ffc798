/*
 * Shows the change log of the task whose id arrives under TaskActivity.TASK_ID, fetched COUNT
 * entries at a time. The LAST_MODIFIED value of the last shown entry is the cursor for the next
 * page. isLoading gates paging: it starts true, is cleared only when a non-empty page is appended,
 * and is set again when the next page is requested. Opening the screen also clears the task's red
 * detail flag and records the current time through saveToOutRedFlag.
 */
package com.melmeza.cochat.jobtask.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.log.EMLog;
import com.melmeza.cochat.jobtask.adapter.TaskDetailMsgAdapter;
import com.melmeza.cochat.moments.activity.MomentsBaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.jobTask.services.TaskNetService;
import com.melmeza.function.jobTask.services.TaskService;

import java.util.ArrayList;
import java.util.List;

public class TaskDetailMsgActivity extends MomentsBaseActivity implements AbsListView.OnScrollListener{
    private ListView                listView;
    private View                    footerView;
    private List<Bean>              msgList;
    private TaskDetailMsgAdapter msgAdapter;
    private String                  taskId;

    private final int COUNT = 10;   //加载的条数
    /**
     * It starts true so scrolling cannot ask for a next page before the first page has arrived.
     */
    private boolean isLoading = true;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_message_list);
        taskId = getIntent().getStringExtra(TaskActivity.TASK_ID);
        listView = (ListView) findViewById(R.id.listView);
        setBarTitle("工作详情消息");
        msgList = new ArrayList<Bean>();
        msgAdapter = new TaskDetailMsgAdapter(this, msgList);
        listView.setAdapter(msgAdapter);
        loadFooterView();
        // An empty cursor asks for the first page.
        loadMessages("");
        listView.setOnScrollListener(this);
        TaskService.instance().setRedDetailFlag(taskId, false);

        //        修改未读消息的数量
        TaskService taskService = TaskService.instance();
        taskService.saveToOutRedFlag(System.currentTimeMillis(), null);
    }

    public void onScroll (AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    public void onScrollStateChanged (AbsListView view, int scrollState) {
        // getCount includes the footer row, so this fires when the footer is the last visible row.
        // Example: with 10 messages plus the footer the count is 11, and it fires when the last
        // visible position is 10.
        if (view.getLastVisiblePosition() == view.getCount() - 1 && !isLoading) {
            loadNextPage();
        }
    }

    //底部加载视图
    private void loadFooterView() {
        footerView = View.inflate(this, R.layout.row_moments_footer, null);
        TextView loadingView_msg = (TextView) footerView.findViewById(R.id.loadingView_msg);
        loadingView_msg.setText(getString(com.melmeza.base.R.string.loading));
        listView.addFooterView(footerView);
    }

    //下一页
    private void loadNextPage () {
        EMLog.d("-----------------loadNextPage", "loadNextPage");
        isLoading = true;
        // This is reached only after a non-empty page cleared isLoading, so the adapter holds at
        // least one item to read the cursor from.
        loadMessages(msgAdapter.getItem(msgAdapter.getCount() - 1).getStr("LAST_MODIFIED"));
    }

    private void refresh (final List<Bean> newMsgList) {
        runOnUiThread(new Runnable() {
            @Override public void run () {
                // An empty page hides the footer and leaves isLoading true, which stops any
                // further page loads.
                if (newMsgList.isEmpty()) {
                    //没有更多数据
                    footerView.setVisibility(View.GONE);
                } else {
                    // Example: with COUNT 10, a page of 7 hides the footer but is still appended
                    // and clears isLoading.
                    if (newMsgList.size() < COUNT) {
                        //没有其他的数据了
                        footerView.setVisibility(View.GONE);
                    }
                    msgList.addAll(newMsgList);
                    msgAdapter.notifyDataSetChanged();
                    isLoading = false;
                }
            }
        });
    }

    private void loadMessages (String lastModified) {
        TaskNetService.getTaskChangeLog(taskId, lastModified, COUNT, new ShortConnHandler(){

            @Override public void onSuccess (OutBean outBean) {
                refresh(outBean.getDataList());
            }

            // On error isLoading is not cleared, so after a failed request no further pages are
            // requested.
            @Override public void onError (OutBean outBean) {
                EMLog.e("ERROR,", outBean.getRealErrorMsg());
            }
        });
    }

}
