/*
 * Shows the conversation list returned by getConversationsForInfo, sorted by descending sort
 * value. Tapping a row opens a chat or the sub-conversation screen, and a context menu deletes
 * rows. onActivityCreated loads the list and builds the adapter around it; afterwards refresh
 * clears and refills that same list object in place instead of assigning a new one. refresh and
 * the nickname receiver both touch the list and adapter while holding lock. The list is reloaded
 * when the fragment is shown again or resumed while visible.
 */
package com.melmeza.cochat.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.adapter.ConversationAdapter;
import com.melmeza.cochat.app.activity.AppForSubConversationActivity;
import com.melmeza.cochat.app.activity.AppForSubEnableActivity;
import com.melmeza.cochat.friends.fragment.MYcollections;
import com.melmeza.cochat.ui.EChatApp;
import com.melmeza.cochat.ui.activity.ChatActivity;
import com.melmeza.cochat.ui.activity.MainActivity;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMConversation;
import com.melmeza.function.em.EMConversationManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

public class InformationDataFragment extends BaseFragment {
    /**
     * Starts empty so refresh can run safely before onActivityCreated assigns the loaded list.
     */
    private List<EMConversation> conversationList = new ArrayList<EMConversation>();
    private ConversationAdapter adapter;
    /**
     * Guards conversationList and the adapter notification shared by refresh and the nickname
     * receiver.
     */
    private final Object lock = new Object();

    @Override
    public View onCreateView2(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_conversation_history, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setBarTitle(com.melmeza.base.R.string.information_data);
        setBarRightDrawable(R.drawable.add, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), AppForSubEnableActivity.class));
            }
        });
        hideBarBackBtn();
        // Loaded before the adapter is built, because the adapter is constructed with this list.
        conversationList = loadConversations();
        ListView listView = (ListView) getView().findViewById(R.id.list);
        adapter = new ConversationAdapter(getActivity(), 1,conversationList);
        // 设置adapter
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EMConversation conversation = adapter.getItem(position);
                String code = conversation.getCode();
                // A row whose code equals the logged-in user's name only shows a toast.
                if (code.equals(EChatApp.getHxSDKHelper().getLoginName())) {
                    ToastUtils.shortMsg(getString(com.melmeza.base.R.string.Cant_chat_with_yourself));
                } else {
                    // 进入聊天页面
                    if (code.equals("APP_SUB_CHATTER")){
                        // The APP_SUB_CHATTER row stands for a group of sub conversations, so it
                        // opens their own screen rather than ChatActivity.
                        AppForSubConversationActivity.startActivity(getActivity());
                    }
                    else {
                        Intent intent = new Intent(getActivity(), ChatActivity.class);
                        intent.putExtra("id", code);
                        intent.putExtra("name", conversation.getNickname());
                        // The conversation type is converted with IDUtils.toCommonType before it
                        // is passed as the int extra.
                        int type = IDUtils.toCommonType(conversation.getType());
                        intent.putExtra("type", type);
                        startActivity(intent);
                    }
                }
            }
        });
        registerForContextMenu(listView);
        // Listens for the nickname change action so cached nicknames can be cleared.
        registerReceiver("melmeza_conversation_nickname_change",nicknameChangeReceiver);
    }

    private List<EMConversation> loadConversations() {
        Hashtable<String, EMConversation> conversations = EMConversationManager.getInstance()
                .getConversationsForInfo();

        List<EMConversation> list = new ArrayList<EMConversation>();
        // Hashtable values come back in no defined order, so the copy is sorted next.
        for(EMConversation con:conversations.values()){
            list.add(con);
        }
        sortConversationByLastChatTime(list);
        return list;
    }
    /**
     * 根据最后一条消息的时间排序
     *
     * @param conversationList
     */
    private void sortConversationByLastChatTime(List<EMConversation> conversationList) {
        // Descending by getSort: values 5 and 3 give -1, so 5 is placed first; equal values return
        // 0.
        MYcollections.sort(conversationList, new Comparator<EMConversation>() {
            @Override
            public int compare(EMConversation con1, EMConversation con2) {

                long sort1 = con1.getSort();
                long sort2 = con2.getSort();
                if (sort1 > sort2) {
                    return -1;
                }
                if (sort1 == sort2) {
                    return 0;
                }
                return 1;
            }

        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(R.menu.delete_message, menu);
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.delete_message) {
            // info.position is the row index the menu was opened on, used directly as the adapter
            // index.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
            EMConversation conversation = adapter.getItem(info.position);
            if (conversation.getCode().equals("APP_SUB_CHATTER")){
                // Deleting the aggregate row deletes every sub conversation, then reloads the
                // whole list from the manager instead of removing one adapter item.
                Hashtable<String, EMConversation> map = EMConversationManager.getInstance().getSubConversations();
                for (EMConversation con:map.values()) {
                    EMConversationManager.getInstance().deleteConversation(con.getCode(), con.isGroup());
                }
                refresh();
            }
            else {
                // 删除此会话
                EMConversationManager.getInstance().deleteConversation(conversation.getCode(), conversation.isGroup());
                // For an ordinary conversation only that item is removed from the adapter, with no
                // reload.
                adapter.remove(conversation);
                adapter.notifyDataSetChanged();
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }


    private BroadcastReceiver nicknameChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Matched against conversation codes; if the extra is missing, no code matches.
            String id = intent.getStringExtra("FULL_ID");
            synchronized (lock) {
                if(conversationList != null){
                    for(EMConversation conv : conversationList){
                        if(conv.getCode().equals(id)){
                            // Only the first matching conversation is cleared; the next adapter
                            // refresh reloads the nickname.
                            conv.setNickname(null); //清空昵称，由adapter刷新时重新加载
                            break;
                        }
                    }
                }
                if(adapter != null){
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    public void refresh(){
        synchronized (lock) {
            conversationList.clear();
            conversationList.addAll(loadConversations());
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Tracks the last onHiddenChanged value; false until the fragment is first hidden.
     */
    private boolean hidden;

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        this.hidden = hidden;
        // Reloads only when the fragment becomes visible, so changes made while it was hidden
        // appear.
        if (!hidden) {
            refresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips the reload while hidden or when the host MainActivity reports isConflict; the cast
        // requires MainActivity as host.
        if (!hidden && !((MainActivity) getActivity()).isConflict) {
            refresh();
        }
    }
}
