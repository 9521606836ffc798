/*
 * Lists the messages one group member sent in a group conversation and opens the chat at a tapped
 * message. The caller supplies groupId and the member's short id. onCreate loads every message of
 * that conversation once and keeps those whose sender equals the member's full user id. It gives
 * them to GroupFindMsgAdapter, and an empty view shows when none match.
 */
package com.melmeza.cochat.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melmeza.base.utils.CommTypeUtils;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.cochat.adapter.GroupFindMsgAdapter;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMChatManager;
import com.melmeza.function.em.EMConversation;
import com.melmeza.function.em.EMMessage;

import java.util.ArrayList;
import java.util.List;

public class GroupFindChatByIdActivity extends BaseActivity {
    ListView listView;
    GroupFindMsgAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.common_listview_layout);

        setBarTitle("按群组成员查找");
        // GroupFindChatRecordActivity's member search sends both extras and passes its
        // conversation id as groupId.
        final String groupId = getIntent().getStringExtra("groupId");
        String id = getIntent().getStringExtra("id");
        listView = (ListView) findViewById(R.id.listview);
        EMConversation localEMConversation = EMChatManager.getInstance().getConversation(groupId);
        List<EMMessage> messages = localEMConversation.getAllMessages();

        // Filtering happens only here, so messages that arrive while the screen is open are not
        // added.
        List<EMMessage> dataList = new ArrayList<EMMessage>();
        for (EMMessage message : messages) {
            // The short id is expanded to the full user form by IDUtils before it is compared with
            // getFrom.
            if (message.getFrom().equals(IDUtils.getFullId(id, IDUtils.IDType.TYPE_USER))) {
                dataList.add(message);
            }
        }
        adapter = new GroupFindMsgAdapter(this, dataList);
        listView.setAdapter(adapter);
        listView.setEmptyView(findViewById(R.id.empty_view));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {
                String contentId = adapter.getItem(position).getMsgId();
                // Same flag and extras as the date search in GroupFindChatRecordActivity:
                // ChatActivity2 receives the group id, the GROUP type and the id of the message to
                // open at. CHAT_QUERY is static, so the value stays set after this screen closes.
                ChatActivity.CHAT_QUERY = 1;
                Intent intent = new Intent(GroupFindChatByIdActivity.this, ChatActivity2.class);
                intent.putExtra("id", groupId);
                intent.putExtra("type", CommTypeUtils.GROUP);
                intent.putExtra("contentId", contentId);
                startActivity(intent);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }
}
