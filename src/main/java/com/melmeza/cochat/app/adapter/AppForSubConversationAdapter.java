/*
 * Builds the list of app conversations for a sub-conversation screen. Each EMConversation whose
 * code yields an id known to AppDefMgr is paired with that app's definition, and the pairs are
 * sorted by the conversation's sort value. Each row shows the icon, name, unread badge,
 * last-message digest and time. The conversation rides on the EMAppDef under KEY_CONVERSATION:
 * createList writes it, and the comparator, getView and getItem read it. Callers refresh by
 * passing a new table to notifyDataSetChanged(Hashtable), which rebuilds the list before telling
 * the view.
 */
package com.melmeza.cochat.app.adapter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.SmileUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.friends.fragment.MYcollections;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.widget.RoundAngleImageView;
import com.melmeza.echat.R;
import com.melmeza.function.app.service.AppDefMgr;
import com.melmeza.function.app.service.EMAppDef;
import com.melmeza.function.em.EMConversation;
import com.melmeza.function.em.EMMessage;
import com.melmeza.function.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

/**
 * 应用聊天记录消息显示
 * 
 */
public class AppForSubConversationAdapter extends BaseAdapter {
	
	private final static String KEY_CONVERSATION = "KEY_CONVERSATION";
	private BaseActivity  activity;
	/**
	 * Rebuilt from scratch on every createList call, and it holds only apps that resolved through
	 * AppDefMgr.
	 */
	private List<EMAppDef> list = new ArrayList<EMAppDef>();
	
	public AppForSubConversationAdapter(BaseActivity activity, Hashtable<String, EMConversation> conversationList ){
		this.activity   = activity;
		createList(conversationList);
	}
	
	/**
	 * The list must be rebuilt before the base notification, so that the view re-reads the new
	 * count and rows.
	 */
	public void notifyDataSetChanged(Hashtable<String, EMConversation> conversationList){
		createList(conversationList);
		super.notifyDataSetChanged() ;
	}
	
	
	private void createList(Hashtable<String, EMConversation> conversationList ){
		list.clear();
		// Hashtable iteration order is unspecified, so the list order only means something after
		// the sort below.
		for(EMConversation conversation : conversationList.values()){
			String id = IDUtils.getId(conversation.getCode());
			// Conversations whose code gives no id, or whose id has no app definition, are
			// dropped.
			if (TextUtils.isEmpty(id)) {
				continue;
			}
			EMAppDef appDef =  AppDefMgr.instance().getApp(id);
			if (appDef != null) {
				appDef.set(KEY_CONVERSATION,conversation);
				list.add(appDef);
			}
		}
		this.sortConversationByLastChatTime(list);
	}
	
	private void sortConversationByLastChatTime(List<EMAppDef> appList) {
		try {
			// Sets a process-wide system property on every call, before sorting.
			System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
			MYcollections.sort(appList, new Comparator<EMAppDef>() {
				@Override
				public int compare(EMAppDef app1, EMAppDef app2) {
					EMConversation con1 = (EMConversation) app1.get(KEY_CONVERSATION);
					EMConversation con2 = (EMConversation) app2.get(KEY_CONVERSATION);
					// Orders by getSort descending. With sorts 5 and 3, compare returns 1 when
					// app1 holds 3, so the 5 comes first. Equal sorts compare as 0.
					if (con2.getSort() == con1.getSort()) {
						return 0;
					} else if (con2.getSort() > con1.getSort()) {
						return 1;
					} else {
						return -1;
					}
				}
			});
		} catch (Exception e) {
		}
		
	}
	
	public static class Holder {
		public String _PK_;
		public RoundAngleImageView avatar;
		public ImageView  is_tell_me;
		public TextView  unread_msg_number;
		public TextView red_flag;
		public TextView name;
		public TextView time;
		public ImageView msg_state;
		public TextView message;
		public View list_item_layout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder h = null;
		// A view without a tag gets a freshly inflated row, so a convertView that carries no
		// Holder is replaced rather than cast.
		if(null == convertView || convertView.getTag() == null){
			convertView = View.inflate(activity, R.layout.app_sub_conversation_item, null);
			h = new Holder();
			h.avatar = (RoundAngleImageView) convertView.findViewById(R.id.avatar);
			h.is_tell_me = (ImageView) convertView.findViewById(R.id.is_tell_me);
			h.unread_msg_number = (TextView) convertView.findViewById(R.id.unread_msg_number);
			h.red_flag = (TextView) convertView.findViewById(R.id.red_flag);
			h.name = (TextView) convertView.findViewById(R.id.name);
			h.time = (TextView) convertView.findViewById(com.melmeza.R.id.time);
			h.msg_state = (ImageView) convertView.findViewById(R.id.msg_state);
			h.message = (TextView) convertView.findViewById(R.id.message);
			h.list_item_layout = convertView.findViewById(R.id.list_item_layout);
			convertView.setTag(h);
		}else{
			h = (Holder) convertView.getTag();
		}
		// Guards against a position past the current list size; in that case the reused row is
		// returned unchanged.
		if(position < getCount()){
			EMAppDef data = list.get(position);
			h._PK_ = data.getId();
			// Both branches set the background, so a reused row never keeps the top-chat shade of
			// another app.
			if (data.isTopChat()) {
				h.list_item_layout.setBackgroundResource(R.drawable.text_gray_selector);
			} else {
				h.list_item_layout.setBackgroundResource(R.drawable.text_white_selector);
			}
			String url = ImagebaseUtils.getAppIconUrl(data.getId());
			ImageLoaderService.getInstance().displayImage(url, h.avatar, ImagebaseUtils.getNullOptions(),ImageLoaderParam.getIconImageParam());
			h.name.setText(data.getName());
			EMConversation conversation = (EMConversation)data.get(KEY_CONVERSATION);
			if (conversation != null) {
				// The badge shows the raw count, so 12 unread gives the text 12; a count of zero
				// hides the badge.
				if (conversation.getUnreadMsgCount() > 0) {
					h.unread_msg_number.setText(String.valueOf(conversation.getUnreadMsgCount()));
					h.unread_msg_number.setVisibility(View.VISIBLE);
				} else {
					h.unread_msg_number.setVisibility(View.GONE);
				}
				if (conversation.getMsgCount() > 0) {
					EMMessage lastMessage = conversation.getLastMessage();
					if(lastMessage == null){
						h.message.setText("");
						h.time.setText("");
					}else{
						h.message.setText(SmileUtils.getSmiledText(activity, CommonUtils.getMessageDigest(lastMessage, (activity))), TextView.BufferType.SPANNABLE);
						h.time.setText(DateUtils.getTimestampString(new Date(lastMessage.getMsgTime())));
						// The failure marker appears only for an outgoing message whose status is
						// FAIL.
						if (lastMessage.getDirect() == EMMessage.Direct.SEND && lastMessage.status == EMMessage.Status.FAIL) {
							h.msg_state.setVisibility(View.VISIBLE);
						} else {
							h.msg_state.setVisibility(View.GONE);
						}
					}
				} else {//新增消息的显示
					// With no messages, the time comes from the conversation's last-modified value
					// instead.
					h.message.setText("");
					h.time.setText(DateUtils.getTimestampString(new Date(conversation.getLastModified())));
				}
			}
			
			//是否接受消息提醒
			String msgNotify = data.getStr("NEW_MSG_NOTIFY");
			// Only the value 2 shows the icon. An empty value leaves the icon as it was on the
			// reused row.
			if (StringUtils.isNotEmpty(msgNotify)) {
				if(msgNotify.equals("2")){
					h.is_tell_me.setVisibility(View.VISIBLE);
				}else{
					h.is_tell_me.setVisibility(View.GONE);
				}
			}
		}

		return convertView;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the EMConversation attached to the app, not the EMAppDef itself, or null if none
		// was attached.
		EMAppDef appDef = list.get(position);
		if(appDef != null){
			return appDef.get(KEY_CONVERSATION);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

}
