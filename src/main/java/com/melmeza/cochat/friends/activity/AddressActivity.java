/*
 * Hosts the frequent-contacts fragment and keeps it in step with friend changes from two sources.
 * One is a broadcast for new-friend events, and the other is the contact listener installed on the
 * EMContactManager singleton. Both are set up in onCreate and removed in onDestroy. Additions and
 * deletions refresh the fragment, and a deletion also closes an open chat with the removed
 * contact. Invitations and acceptances raise the unread count of the "item_new_friends" entry and
 * post a notification.
 */
package com.melmeza.cochat.friends.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.friends.fragment.FrequentContactsFragment;
import com.melmeza.cochat.notify.EMNotifier;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.ui.activity.ChatActivity;
import com.melmeza.echat.R;
import com.melmeza.function.domain.InviteMessage;
import com.melmeza.function.domain.User;
import com.melmeza.function.em.EMContactListener;
import com.melmeza.function.em.EMContactManager;
import com.melmeza.function.user.manager.NewFriendsMgr;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddressActivity extends BaseActivity {
    protected static final String TAG = "AddressActivity";

    private FrequentContactsFragment contactListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adress);

        // On a fresh start the fragment is added; after recreation the fragment manager has
        // already restored it, so it is only looked up by container id and no second copy is
        // added.
        if (savedInstanceState == null) {
            contactListFragment = new FrequentContactsFragment();

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.frag_container, contactListFragment)
                    .show(contactListFragment)
                    .commit();
        } else {
            contactListFragment = (FrequentContactsFragment) getSupportFragmentManager().findFragmentById(R.id.frag_container);
        }

        //注册好友变化的BroadcastReceiver
        registerReceiver("echat.broadcast.new_friends", newFriendsReceiver);

        // MyContactListener's callbacks refresh contactListFragment, so the field is assigned
        // above before the listener is installed.
        EMContactManager.getInstance().setContactListener(new MyContactListener());
    };

    //注销一个BroadcastReceiver，未注册时忽略异常
    private void unregisterBroadcastReceiver(BroadcastReceiver broadcastReceiver){
        try {
            unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            unregisterBroadcastReceiver(newFriendsReceiver);
        } catch (Exception e) {
        }
        // Cleared so the manager no longer delivers contact callbacks to this destroyed activity
        // and its fragment.
        EMContactManager.getInstance().setContactListener(null);
    }

    public void updateUnreadAddressLable() {
        // Wrapped in runOnUiThread so it can be called from the broadcast receiver and from
        // contact callbacks alike.
        runOnUiThread(new Runnable() {
            public void run() {
                Bean bean = NewFriendsMgr.getNotify();
                if (bean != null) {
                    bean.getInt("COUNT");
                }
            }
        });
    }

    private BroadcastReceiver newFriendsReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            //需要更新联系人信息
            String action = intent.getStringExtra("ACT");

            // An "ACT" of "clear" only updates the unread label; any other value, including a
            // missing extra, also refreshes the contact list.
            if ("clear".equals(action)){
                updateUnreadAddressLable();
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the refresh while the fragment is hidden or not attached.
                        if (contactListFragment.isVisible()){
                            //更新联系人信息
                            contactListFragment.refresh();
                        }
                        //更新界面显示
                        updateUnreadAddressLable();
                    }
                });
            }
        }
    };

    /***
     * 好友变化listener
     *
     */
    private class MyContactListener implements EMContactListener {

        @Override
        public void onContactAdded(List<User> userList) {
            // 保存增加的联系人
            Map<String, User> localUsers = EMContactManager.getInstance().getContactList();
            // Keyed by user code, so duplicates in userList collapse to the last one, and putAll
            // overwrites existing entries that have the same code.
            Map<String, User> toAddUsers = new HashMap<String, User>();
            for (User user : userList) {
                toAddUsers.put(user.getCode(), user);
            }
            localUsers.putAll(toAddUsers);
            // 刷新ui
            contactListFragment.refresh();

        }

        @Override
        public void onContactDeleted(final List<String> usernameList) {
            // 被删除
            runOnUiThread(new Runnable() {
                public void run() {
                    String st10 = getResources().getString(com.melmeza.base.R.string.have_you_removed);
                    // Closes the chat only when its current target is among the removed names; a
                    // chat with anyone else stays open.
                    if (ChatActivity.activityInstance != null && usernameList.contains(ChatActivity.activityInstance.getToChatObjId())) {
                        ToastUtils.shortMsg(ChatActivity.activityInstance.getToChatObjId() + st10);
                        ChatActivity.activityInstance.finish();
                    }
                    contactListFragment.refresh();
                }
            });
        }

        @Override
        public void onContactInvited(String username, String reason) {

            InviteMessage msg = new InviteMessage();
            msg.setFrom(username);
            msg.setTime(System.currentTimeMillis());
            msg.setReason(reason);
            Log.d(TAG, username + "请求加你为好友,reason: " + reason);
            // 设置相应status
            msg.setStatus(com.melmeza.function.domain.InviteMessage.InviteMesageStatus.BEINVITEED);
            notifyNewIviteMessage(msg);

        }

        @Override
        public void onContactAgreed(String username) {
            InviteMessage msg = new InviteMessage();
            msg.setFrom(username);
            msg.setTime(System.currentTimeMillis());
            Log.d(TAG, username + "同意了你的好友请求");
            msg.setStatus(com.melmeza.function.domain.InviteMessage.InviteMesageStatus.BEAGREED);
            notifyNewIviteMessage(msg);
        }

        @Override
        public void onContactRefused(String username) {
            // Refusals are only logged, and no message is stored or shown.
            Log.d(username, username + "拒绝了你的好友请求");
        }

		/**
		 * Shared by the invitation and acceptance callbacks.
		 */
		private void notifyNewIviteMessage(InviteMessage msg) {
            saveInviteMsg(msg);
			// 提示有新消息
			EMNotifier.getInstance(getApplicationContext()).notifyOnNewMsg();

			updateUnreadAddressLable();
			// 刷新好友页面ui
			contactListFragment.refresh();
		}

        /**
         * 更新新的朋友的未读数
         */
        private void saveInviteMsg(InviteMessage msg) {
            // Requires the contact map to hold an entry under "item_new_friends".
            User user = EMContactManager.getInstance().getContactList().get("item_new_friends");
            if (user.getUnreadMsgCount() == 0){ //这里只处理一条加好友消息
                // Because this runs only when the count is 0, the count goes from 0 to 1 and stays
                // at 1 for further invitations until something else lowers it.
                user.setUnreadMsgCount(user.getUnreadMsgCount() + 1);
            }
        }
    }
}
