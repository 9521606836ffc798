package com.melmeza.cochat.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.base.BuildConfig;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.ImageLoaderUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.Trans2PinYin;
import com.melmeza.echat.R;
import com.melmeza.function.app.service.AppDefMgr;
import com.melmeza.function.app.service.EMAppDef;
import com.melmeza.function.em.EMConversation;
import com.melmeza.function.em.EMGroupManager;
import com.melmeza.function.em.EMMessage;
import com.melmeza.function.groups.EMGroup;
import com.melmeza.function.user.manager.EMorgManager;
import com.melmeza.function.utils.CommonUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * List adapter for the conversation list. The list passed in is shared with ArrayAdapter, so
 * filtering rewrites the caller's list in place.
 */
public class ConversationAdapter extends ArrayAdapter<EMConversation> {

	private LayoutInflater inflater;
	private List<EMConversation> conversationList;
	/**
	 * Snapshot of the rows at construction; an empty filter prefix restores exactly these rows,
	 * and later changes to the list are not reflected here.
	 */
	private List<EMConversation> copyConversationList;
	private ConversationFilter conversationFilter;
	private Drawable group = null;
	private Drawable user = null;
	private Drawable work = null;
	private String TAG = "GETVIEW";

	public ConversationAdapter(Context context, int textViewResourceId, List<EMConversation> objects) {
		super(context, textViewResourceId, objects);
		conversationList = objects;
		copyConversationList = new ArrayList<EMConversation>();
		copyConversationList.addAll(objects);
		inflater = LayoutInflater.from(context);
		group = context.getResources().getDrawable(R.drawable.group_icon);
		user = context.getResources().getDrawable(R.drawable.invites1);
		work = context.getResources().getDrawable(R.drawable.task);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.i(TAG, "getView: START"+System.currentTimeMillis());
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_chat_history, parent, false);
		}

		// Reused rows keep their holder, so every branch below must reset each view it touches.
		ViewHolder holder = (ViewHolder) convertView.getTag();
		// 缓存的convertView中不存在holder，新建一个
		if (holder == null) {
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.unreadLabel = (TextView) convertView.findViewById(R.id.unread_msg_number);
			holder.redFlag = (TextView) convertView.findViewById(R.id.red_flag);
			holder.message = (TextView) convertView.findViewById(R.id.message);
			holder.time = (TextView) convertView.findViewById(com.melmeza.R.id.time);
			holder.avatar = (CircleImageView) convertView.findViewById(R.id.avatar);
			holder.msgState = convertView.findViewById(R.id.msg_state);
			holder.list_item_layout = (ViewGroup) convertView.findViewById(R.id.list_item_layout);
			holder.textView44 = (TextView) convertView.findViewById(R.id.textView44);
			holder.user_or = (TextView) convertView.findViewById(R.id.user_or);
			holder.iv_send_right = (ImageView) convertView.findViewById(R.id.iv_send_right);
			holder.is_tell_me = (ImageView) convertView.findViewById(R.id.is_tell_me);
			convertView.setTag(holder);
		}
		EMConversation conversation = getItem(position);
		// Records which conversation this recycled row currently shows.
		holder._PK_ = conversation.getCode();

		// Both branches set the background because a recycled row may still carry the pinned gray
		// one.
		if (conversation.isTopChat()) {
			holder.list_item_layout.setBackgroundResource(R.drawable.text_gray_selector);
		} else {
			holder.list_item_layout.setBackgroundResource(R.drawable.text_white_selector);
		}

		Log.i(TAG, "getView: in1"+System.currentTimeMillis());
		// 获取user head
		String conversationCode = conversation.getCode();
		// 群聊
		if (conversation.isGroup()) {
			try {
			    String code = IDUtils.getId(conversationCode);
				EMGroup emGroup = EMGroupManager.getGroup(code);
				if (emGroup != null) {
				    // 从本地缓存获取群组图标
					String uri = ImagebaseUtils.getGroupIconUrl(emGroup.getGroupImg());
					/**
					 * 如果群图标为空，且是内置群，则使用管理员头像
					 */
					if (StringUtils.isEmpty(emGroup.getGroupImg())
							&& emGroup.isSystemGroup()
							&& StringUtils.isEmpty(emGroup.getStr("GROUP_IMG"))) {
						uri = ImagebaseUtils.getUserIconUrl(emGroup.getAdmins());
					}
					// The tag holds the URI last loaded into this avatar; an equal tag skips a
					// reload. Branches that set a fixed drawable clear the tag so the next load is
					// not skipped.
					if (!uri.equals(holder.avatar.getTag())) {
						ImageLoaderUtils.displayImage(uri, holder.avatar,
								ImagebaseUtils.getGroupImageOptions(),
								ImageLoaderParam.getIconImageParam());
					}
					holder.avatar.setTag(uri);
				}else {
					holder.avatar.setImageDrawable(getContext().getResources().getDrawable(R.drawable.default_avatar));
					holder.avatar.setTag(null);
				}
			}catch (Exception e){
				e.printStackTrace();
			}

		} else if (conversation.getCode().equals("work")) {

			holder.avatar.setTag(null);
			holder.avatar.setImageDrawable(work);
			holder.user_or.setText(getContext().getString(com.melmeza.base.R.string.work));
			holder.user_or.setVisibility(View.VISIBLE);

		} else if (conversation.getCode().equals("user_or_group")) {

			holder.avatar.setTag(null);
			holder.avatar.setImageDrawable(user);
			holder.user_or.setText(getContext().getString(com.melmeza.base.R.string.user));
			holder.user_or.setVisibility(View.VISIBLE);

		} else if (conversation.getCode().equals("group")) {

			holder.avatar.setTag(null);
			holder.avatar.setImageDrawable(group);
			holder.user_or.setText(getContext().getString(com.melmeza.base.R.string.group));
			holder.user_or.setVisibility(View.VISIBLE);

		} else if (conversation.getCode().equals("weixin_fridend")) {

			holder.avatar.setTag(null);
			holder.avatar.setImageDrawable(getContext().getResources().getDrawable(R.drawable.weixin));

			holder.user_or.setText(getContext().getString(com.melmeza.base.R.string.weixin));
			holder.user_or.setVisibility(View.VISIBLE);
		} else if (conversation.getCode().equals("weixin_fridend_line")) {
			holder.avatar.setTag(null);
			holder.avatar.setImageDrawable(getContext().getResources().getDrawable(R.drawable.friend_line));
			holder.user_or.setText(getContext().getString(com.melmeza.base.R.string.weixin_friend));
			holder.user_or.setVisibility(View.VISIBLE);

		} else if (conversation.getCode().equals("APP_SUB_CHATTER")) {
			holder.avatar.setTag(null);
			holder.avatar.setImageDrawable(getContext().getResources().getDrawable(R.drawable.default_brand_contact2));
		} else if (conversation.getCode().equals("TASK_CONVERSATION")) {
			holder.avatar.setTag(null);
			holder.avatar.setImageDrawable(getContext().getResources().getDrawable(R.drawable.task_chat));
		} else if ((conversation.isApp())) {
			String t = IDUtils.getId(conversationCode);
			EMAppDef def = AppDefMgr.instance().getApp(t);

			if (def != null) {
				String uri = ImagebaseUtils.getAppIconUrl(def.getId());

				if (!uri.equals(holder.avatar.getTag())) {
					ImageLoaderUtils.displayImage(uri, holder.avatar,
							ImagebaseUtils.getAppImageOptions(),
							ImageLoaderParam.getIconImageParam());
				}
				holder.avatar.setTag(uri);
			} else {
				holder.avatar.setTag(null);
				holder.avatar.setImageDrawable(getContext().getResources().getDrawable(R.drawable.default_avatar));
			}

		} else if (IDUtils.getType(conversationCode) != null
				&& IDUtils.getType(conversationCode).equals(IDUtils.IDType.TYPE_USER)) {

			String uri = ImagebaseUtils.getUserIconUrl(IDUtils.getId(conversationCode));
			String userName = EMorgManager.instance().getEmOrgAddress(IDUtils.getId(conversationCode)).getName();
			if (!uri.equals(holder.avatar.getTag())) {
				ImageLoaderUtils.displayImage(uri, holder.avatar,
						ImagebaseUtils.getUserImageOptions(userName, holder.avatar,  BuildConfig.userImageOptionsShowtextNum),
						ImageLoaderParam.getIconImageParam());
			}
			holder.avatar.setTag(uri);
		} else {
			holder.avatar.setTag(null);
			holder.avatar.setImageDrawable(getContext().getResources().getDrawable(R.drawable.default_avatar));
		}

		// 设置name
		holder.name.setText(conversation.getNickname());

		Log.i(TAG, "getView: in2"+System.currentTimeMillis());
		// 处理红旗标志
		if (conversationCode.equals("TASK_CONVERSATION")) {
			if (conversation.hasRedFlag()) {
				holder.redFlag.setVisibility(View.VISIBLE);
			} else {
				holder.redFlag.setVisibility(View.GONE);
			}
		} else {
			holder.redFlag.setVisibility(View.GONE);
		}
		if (conversation.getUnreadMsgCount() > 0) {
			// 显示与此用户的消息未读数
			if (conversation.getUnreadMsgCount() >= 100) {
				holder.unreadLabel.setText(getContext().getString(R.string.half_ellipsis));
			} else {
				holder.unreadLabel.setText(String.valueOf(conversation.getUnreadMsgCount()));
			}
			holder.unreadLabel.setVisibility(View.VISIBLE);
		} else {
			// if不设定，旧的holder对象msgCount仍存在，而新的holder对象为msgCount为0,holder==null
			holder.unreadLabel.setVisibility(View.INVISIBLE);
		}

		// APP_SUB_CHATTER never shows a count; INVISIBLE rather than GONE keeps the row layout
		// steady.
		if (conversation.getCode().equals("APP_SUB_CHATTER")) {
			holder.unreadLabel.setVisibility(View.INVISIBLE);
			if (conversation.hasRedFlag()) {
				holder.redFlag.setVisibility(View.VISIBLE);
			} else {
				holder.redFlag.setVisibility(View.INVISIBLE);
			}
		}

		Log.i(TAG, "getView: in3"+System.currentTimeMillis());
		String draftString = conversation.getDraft();
		EMMessage lastMessage = conversation.getLastMessage();

		// 最近的消息是草稿
		if (!TextUtils.isEmpty(draftString)) {
			String prefix = "[草稿]";
			SpannableStringBuilder spannable = new SpannableStringBuilder(prefix + draftString);
			// Only the prefix is red: "[草稿]" is 4 chars, so the span covers 0..4.
			spannable.setSpan(new ForegroundColorSpan(Color.RED), 0, prefix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.message.setText(spannable);
			holder.time.setText(DateUtils.getConversationTime(new Date(conversation.getLastModified())));
		} else if (conversation.hasMsg()) { // 消息可读
			// A text body that is an empty quoted string counts as no message and falls to the
			// else branch below.
			if (lastMessage != null && !lastMessage.getBody().toString().equals("txt:\"\"")) {
				try {
					// lastMessage 不为空，则加载会话的最后一条消息体
					 String content = CommonUtils.getLastMessage(conversation);
					holder.message.setText(content, TextView.BufferType.SPANNABLE);
				} catch (Exception e){

				}

				holder.time.setText(DateUtils.getConversationTime(new Date(lastMessage.getMsgTime())));
                // 如果最后一条消息是发送消息，并且状态为fail
				if (lastMessage.getDirect() == EMMessage.Direct.SEND && lastMessage.status == EMMessage.Status.FAIL) {
					// 最后一条消息是会议通话
					if (EMMessage.Type.conference_call == lastMessage.getType()) {
						holder.msgState.setVisibility(View.GONE);
					} else {
						holder.msgState.setVisibility(View.VISIBLE);
					}
				} else {
					holder.msgState.setVisibility(View.GONE);
				}

				// 会话中有人@我，则['有人@我']置红
				if (conversation.isHasAt()) {
					String prefix = "[有人@我]";
					SpannableStringBuilder spannable = new SpannableStringBuilder(prefix
									+ holder.message.getText().toString());
					spannable.setSpan(new ForegroundColorSpan(Color.RED), 0, prefix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					holder.message.setText(spannable);
				}
			} else {
				holder.message.setText("");
				// No usable last message: the current time is shown.
				holder.time.setText(DateUtils.getConversationTime(new Date(System.currentTimeMillis())));
				holder.msgState.setVisibility(View.GONE);
			}
		} else { // 与此人的最后一条session，消息不可读，或者不显示
			holder.msgState.setVisibility(View.GONE);
			holder.message.setText("");
			holder.time.setText(DateUtils.getConversationTime(new Date(conversation.getLastModified())));
		}

		Log.i(TAG, "getView: in4"+System.currentTimeMillis());
		// 消息免打扰：隐藏未读数，用红旗标志提示
		if (!conversation.isNewMsgNotify()) {
			holder.is_tell_me.setVisibility(View.VISIBLE);
			holder.unreadLabel.setVisibility(View.INVISIBLE);
			if(conversation.getUnreadMsgCount() > 0 || conversation.hasRedFlag()){
				holder.redFlag.setVisibility(View.VISIBLE);
			}else{
				holder.redFlag.setVisibility(View.INVISIBLE);
			}
			// Prepends to the text built above, e.g. 3 unread with an @ gives "[3条][有人@我]hello". A
			// single unread adds no prefix.
			if (conversation.getUnreadMsgCount() > 1) {
				SpannableStringBuilder spannable = new SpannableStringBuilder("[" + conversation.getUnreadMsgCount() + "条]" + holder.message.getText().toString());
				holder.message.setText(spannable);
			}
		} else {

			holder.is_tell_me.setVisibility(View.GONE);
		}
		Log.i(TAG, "getView: end"+System.currentTimeMillis());
		return convertView;
	}

	/**
	 * 获取Filter
	 */
	@Override
	public Filter getFilter() {

		// Built once, on the same list the adapter displays.
		if (conversationFilter == null) {
			conversationFilter = new ConversationFilter(conversationList);

		}

		return conversationFilter;

	}

	private class ConversationFilter extends Filter {
		List<EMConversation> mOriginalValues = null;

		public ConversationFilter(List<EMConversation> mList) {
			// This is the displayed list itself, which publishResults clears and refills, so a
			// non-empty prefix searches the rows currently shown.
			mOriginalValues = mList;
		}

		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();

			if (mOriginalValues == null) {
				mOriginalValues = new ArrayList<EMConversation>();
			}
			// A null or empty prefix brings back the snapshot from construction.
			if (prefix == null || prefix.length() == 0) {
				results.values = copyConversationList;
				results.count = copyConversationList.size();
			} else {
				String prefixString = prefix.toString();
				final int count = mOriginalValues.size();

				ArrayList<EMConversation> newValues = new ArrayList<EMConversation>();

				for (int i = 0; i < count; i++) {
					final EMConversation value = mOriginalValues.get(i);
					String username = value.getNickname();
					String userNameSpellwrods = Trans2PinYin.getInstance().convertAll(username);
					// Matches the lowercased pinyin of the nickname, or the nickname as typed
					// (case-sensitive).
					if (userNameSpellwrods.toLowerCase().contains(prefixString.toLowerCase()) || username.indexOf(prefixString) >= 0) {
						newValues.add(value);
					}
				}

				results.values = newValues;
				results.count = newValues.size();
			}

			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {

			// Clears and refills the adapter's own backing list, so getItem sees the new rows.
			conversationList.clear();// 清空原有的数据
			conversationList.addAll((List<EMConversation>) results.values);
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				// No matches invalidates the list instead of just refreshing it.
				notifyDataSetInvalidated();
			}

		}

	}

	public static class ViewHolder {
		/** who you chat with */
		TextView name;
		/** unread message count */
		TextView unreadLabel;
		TextView redFlag;
		/** content of last message */
		TextView message;
		/** time of last message */
		TextView time;
		/** avatar */
		CircleImageView avatar;
		/** status of last message */
		View msgState;
		/** item background layout */
		ViewGroup list_item_layout;
		TextView textView44;
		TextView user_or;

		/**
		 * Code of the conversation this row currently shows.
		 */
		public String _PK_;

		ImageView iv_send_right;
		ImageView is_tell_me;
	}

}
