package com.melmeza.cochat.jobtask.activity;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.cochat.jobtask.adapter.TaskMomentsMsgAdapter;
import com.melmeza.cochat.moments.activity.MomentsBaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.jobTask.services.TaskMsgServices;
import com.melmeza.function.jobTask.services.TaskService;

import java.util.ArrayList;
import java.util.List;

/**
 * 圈子消息列表
 */
public class TaskMomentsMsgActivity extends MomentsBaseActivity implements AbsListView.OnScrollListener { 
    private ListView listView;
    private List<Bean> msgList;
    private TaskMomentsMsgAdapter msgAdapter;
    private View footerView;
    private final int COUNT = 10;
    private boolean isLoading = true;
    private int lastVisibleIndex;
    private int position = -1;
	private String taskId;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moments_message_list);
        taskId = getIntent().getStringExtra("taskId");
        listView = (ListView) findViewById(R.id.feedMessage);
        
        //消息列表
        msgList = new ArrayList<Bean>();
        msgAdapter = new TaskMomentsMsgAdapter(this, R.layout.row_moments_message_list,msgList);
        
        listView.setAdapter(msgAdapter);
        loadFooterView();
        // The footer stays hidden until a scroll to the bottom requests another page.
        footerView.setVisibility(View.GONE);
        loadMessages("");
        
        listView.setOnScrollListener(this);
        setBarTitle(com.melmeza.base.R.string.feed_message);
        setBarRightText(com.melmeza.base.R.string.feed_message_clear,new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clear();
            }
        });
        // Opening the list clears this task's unread count and stores the current time through
        // saveToOutRedFlag.
        TaskService.instance().clearUnread(taskId);
		TaskService service = TaskService.instance();
		service.saveToOutRedFlag(System.currentTimeMillis(), null);
    }

    // 创建上下文菜单
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.delete_message, menu);
        // The long-pressed row carries its list index as its tag. The index is reset to -1 when
        // the menu closes.
        position = (Integer) v.getTag();
    }
    
    @Override
    public void onContextMenuClosed(Menu menu) {
        super.onContextMenuClosed(menu);
        position = -1;
    }

    @Override
    public void onScroll(AbsListView view, int first, int count, int total) {
        lastVisibleIndex = first + count;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // With 10 messages this is 11, the messages and the footer. A next page is requested only
        // when first + count from onScroll reaches exactly 11.
        int totalItem = (msgList.size() + 1);  //listview总共的item位置编号
        // isLoading starts true and only refresh sets it false, after a non-empty page. An empty
        // first page therefore disables paging. The size check needs at least 9 messages, so
        // loadNextPage always finds a last item.
        if (!isLoading && totalItem >= COUNT) { // 已经不在加载中了
            if (lastVisibleIndex == totalItem) {
                loadNextPage();
                footerView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void loadFooterView() {
        footerView = View.inflate(this, R.layout.row_moments_footer,null);
		TextView alert = (TextView) footerView.findViewById(R.id.loadingView_msg);
		alert.setText(getString(com.melmeza.base.R.string.loading));
		listView.addFooterView(footerView);
    }
    
    /**
     * 加载下一页
     */
    private void loadNextPage() {
        isLoading = true;
        // The next page is keyed by the ID of the last loaded message.
        loadMessages(msgAdapter.getItem(msgAdapter.getCount() - 1).getStr("ID"));
    }

    /**
     * 根据id删除指定项
     */
    private void deleteById(final int position){
        String id = msgList.get(position).getStr("ID");
        TaskMsgServices service = new TaskMsgServices(taskId);
        service.delete(id);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	// The row is removed on the UI thread. position indexes msgList as it was when the
            	// delete was requested.
            	msgList.remove(position);
                msgAdapter.notifyDataSetChanged();
            }
        });
    }

    private void clear() {
        TaskMsgServices service = new TaskMsgServices(taskId);
        service.clear();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                msgAdapter.clear();
            }
        });
    }
    
    private void refresh(final List<Bean> newMsgList) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An empty page leaves isLoading true, so scrolling requests no further pages.
                if (newMsgList.isEmpty()) {
                    footerView.setVisibility(View.GONE);
                } else {
                    // A page shorter than COUNT is taken as the last one and hides the footer.
                    // Paging stays enabled.
                    if (newMsgList.size() < COUNT) {
                        footerView.setVisibility(View.GONE);
                    }
                    msgList.addAll(newMsgList);
                    msgAdapter.notifyDataSetChanged();
                    isLoading = false;
                }
            }
        });
    }
    
    private void loadMessages(String lastId) {
    	TaskMsgServices service = new TaskMsgServices(taskId);
        refresh(service.getMessageList(lastId, COUNT));
    }
}
