/*
 * Shows the cached sub conversations from EMConversationManager in a list and keeps it current
 * while the screen is open. A tap opens the chat for the row's holder id. A long press offers a
 * delete menu that removes the conversation and refreshes the list from the manager. Two broadcast
 * receivers re-render only when the changed or messaging app resolves through AppDefMgr to a def
 * whose isSub() is true. onResume also re-renders, and finishing the activity clears the manager's
 * sub conversation set.
 */
package com.melmeza.cochat.app.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melmeza.base.utils.IDUtils;
import com.melmeza.cochat.app.adapter.AppForSubConversationAdapter;
import com.melmeza.cochat.dialog.CommonMenuDialog;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.app.service.AppDefMgr;
import com.melmeza.function.app.service.EMAppDef;
import com.melmeza.function.em.EMChatManager;
import com.melmeza.function.em.EMConversation;
import com.melmeza.function.em.EMConversationManager;
import com.melmeza.function.em.EMMessage;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class AppForSubConversationActivity extends BaseActivity
{
	private ListView					          list;
	/**
	 * Created lazily by the first render(); later renders only hand it a fresh map.
	 */
	private AppForSubConversationAdapter adapter;
	
	public static void startActivity(Context context){
		Intent intent = new Intent(context, AppForSubConversationActivity.class);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.app_sub_conversation);
		setBarTitle(com.melmeza.base.R.string.TAG_SUB);
		
		list = (ListView) findViewById(R.id.list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Rows without a Holder tag are ignored, so the cast below only runs on
				// adapter-built rows.
				if (view.getTag() != null)
				{
					AppForSubConversationAdapter.Holder holder = (AppForSubConversationAdapter.Holder) view.getTag();

					startChat(holder._PK_, holder.name.getText().toString(), IDUtils.IDType.TYPE_APP);
				}
			}
		});
		
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				List<CommonMenuItem> menuList = new ArrayList<CommonMenuItem>();
				menuList.add(CommonMenuItem.create("DELETE", "删除"));
				final CommonMenuDialog dialog = new CommonMenuDialog(AppForSubConversationActivity.this, menuList);
				dialog.itemClick(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// Uses the long-pressed position captured as final, not the view that was
						// tapped in the menu.
						EMConversation con = (EMConversation)adapter.getItem(position);
						EMConversationManager.getInstance().deleteConversation(con.getCode(),con.isGroup());
						// Reloads the map after deleting so that the removed row disappears.
						adapter.notifyDataSetChanged(EMConversationManager.getInstance().getSubConversations());
					}
				});
				// Returning true consumes the long press, so onItemClick is not also delivered for
				// the same gesture.
				return true;
			}

		});
		
		// Both receivers are registered here and unregistered in onDestroy.
		registerReceiver("melmeza_conversation_nickname_change", nicknameChangeReceiver);
		registerReceiver(EMChatManager.getInstance().getNewMessageBroadcastAction(), newMessagereceiver, 10);
	}
	
	@Override
	protected void onResume()
	{
		// Re-renders each time the activity returns to the foreground, for example after leaving a
		// chat opened from this list.
		render();
		super.onResume();
	}
	
	@Override
	public void finish() {
		// The sub conversation set is cleared whenever this screen is finished, not when it is
		// destroyed by the system.
		EMConversationManager.getInstance().clearSubConversations();
		super.finish();
	}
	
	@Override
	protected void onDestroy() {
		// Any exception from unregistering is only printed, so super.onDestroy() still runs.
		try {
			unregisterReceiver(nicknameChangeReceiver);
			unregisterReceiver(newMessagereceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		super.onDestroy();
	}
	
	private void render()
	{
		Hashtable<String, EMConversation> conversationMap = EMConversationManager.getInstance().getSubConversations();

		if (adapter == null)
		{
			adapter = new AppForSubConversationAdapter(this, conversationMap);
			list.setAdapter(adapter);
		}
		else
		{
			adapter.notifyDataSetChanged(conversationMap);
		}
	}
	
	private void doSubRender(String fullId)
	{
		// Resolves the id with IDUtils.getId and re-renders only for a known app flagged as sub.
		// Unknown apps are ignored.
		EMAppDef app = AppDefMgr.instance().getApp(IDUtils.getId(fullId));

		if (app != null && app.isSub())
		{
			render();
		}
	}
	
	private BroadcastReceiver nicknameChangeReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String fullId = intent.getStringExtra("FULL_ID");

			doSubRender(fullId);
		}
	};
	
	private BroadcastReceiver newMessagereceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The message is looked up by its msgid extra. An unknown id, an empty chatter or a
			// chatter without the "a__" prefix causes no re-render.
			String msgId = intent.getStringExtra("msgid");
			EMMessage msg = EMChatManager.getInstance().getMessage(msgId);

			if (msg != null)
			{
				String fromId = msg.getConversationChatter();

				if (!TextUtils.isEmpty(fromId) && fromId.startsWith("a__"))
				{
					doSubRender(IDUtils.getId(fromId));
				}
			}
		}
	};
}
