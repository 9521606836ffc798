/*
 * Lists pending friend applications from UserMgr.findApplys(). When an unread notification exists,
 * it clears it on a background thread and broadcasts "echat.broadcast.new_friends" with ACT=clear.
 * contactList is the same object the adapter was given, so the "delete_info" receiver refreshes
 * the screen by clearing and refilling it in place and then notifying the adapter.
 */
package com.melmeza.cochat.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.melmeza.base.bean.Bean;
import com.melmeza.cochat.adapter.NewFriendsMsgAdapter;
import com.melmeza.cochat.ui.EChatApp;
import com.melmeza.echat.R;
import com.melmeza.function.domain.User;
import com.melmeza.function.user.manager.NewFriendsMgr;
import com.melmeza.function.user.manager.UserMgr;

import java.util.ArrayList;
import java.util.List;

/**
 * 申请与通知
 */
public class NewFriendsMsgActivity extends BaseActivity {

    /**
     * Passed to NewFriendsMsgAdapter in onCreate; the receiver refills this same object instead of
     * assigning a new list.
     */
    private List<User> contactList  = new ArrayList<>();
    private ListView listView;
    private NewFriendsMsgAdapter adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_friends_msg);
        setBarTitle(getString(com.melmeza.base.R.string.Application_and_notify));
        List<User> list= UserMgr.findApplys();
        contactList.addAll(list);
        listView = (ListView) findViewById(R.id.list);
        adapter = new NewFriendsMsgAdapter(this, 1, contactList );
        // ListView shows this view while the adapter has no rows.
        listView.setEmptyView(findViewById(R.id.empty));
        listView.setAdapter(adapter);

        Bean notity = NewFriendsMgr.getNotify();
        if (notity != null){
            // 清除未读通知并广播
            new Thread(){
                @Override
                public void run() {
                    NewFriendsMgr.clearNotify();
                    Intent intent = new Intent();
                    intent.putExtra("ACT","clear");
                    intent.setAction("echat.broadcast.new_friends");
                    EChatApp.getInstance().sendBroadcast(intent);
                };
            }.start();
        }

        registerReceiver("delete_info", delContactReceiver);

    }

    @Override
    public void back(View v) {
        finish();
    }



    /**
     * 功能 广播接收，由用户删除返回的广播拉取新的列表
     */
    private BroadcastReceiver delContactReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            contactList.clear();
            List<User> dataList = UserMgr.findApplys();
            contactList.addAll(dataList);
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the rows on returning from another screen; the list itself is not reloaded here.
        adapter.notifyDataSetChanged();
    }
}
