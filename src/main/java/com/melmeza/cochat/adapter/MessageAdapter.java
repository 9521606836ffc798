/*
 * Feeds a chat list from the EMConversation looked up by username at construction. Counts and
 * items come straight from that conversation, and getItemViewType sorts each message into one of
 * sixteen kinds by body type, direction and the voice or video call flags. getView hands row
 * building to BodyHelper after giving the message body the conversation and the shared timer map,
 * then adds click handling and the multi-select checkbox. A multi-select mode, switched by
 * setIsMoreOperate, keeps a list of selected message keys and drives the chat activity's bottom
 * menu, its button enable state and its input and record views. Outgoing rows get a status view
 * that opens a resend confirmation dialog.
 */
package com.melmeza.cochat.adapter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.CommTypeUtils;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.cochat.bodyui.BaseMsgUI;
import com.melmeza.cochat.bodyui.BodyHelper;
import com.melmeza.cochat.moments.MomentsUtils;
import com.melmeza.cochat.ui.activity.AlertDialog;
import com.melmeza.cochat.ui.activity.ChatActivity;
import com.melmeza.echat.R;
import com.melmeza.function.body.MessageBody;
import com.melmeza.function.em.EMChatManager;
import com.melmeza.function.em.EMConversation;
import com.melmeza.function.em.EMMessage;
import com.melmeza.function.em.EMSessionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

public class MessageAdapter extends BaseAdapter {

	/**
	 * Every message body receives this same map in getView, so timers are shared across all rows
	 * rather than held per row.
	 */
	private Map<String,Timer> timers = new ConcurrentHashMap<String, Timer>();
	/**
	 * Keys (the row holder's _PK_) of messages picked in multi-select mode; doSelect toggles
	 * membership, so a key never appears twice.
	 */
	private List<String> selectList = new ArrayList<String>();

	/**
	 * A null or empty key is ignored. Otherwise the key is toggled: selecting "a" twice leaves the
	 * list without "a". The bottom buttons are enabled even when the toggle empties the list; the
	 * row click listener then sets the enabled state again from the list size.
	 */
	public void doSelect(String pk){
		if(!TextUtils.isEmpty(pk)){
			if(selectList.contains(pk)){
				selectList.remove(pk);
			}else{
				selectList.add(pk);
			}
			refresh();
			activity.setButtomEnable(true);
		}
	}

	/**
	 * Returns the live list, not a copy, so callers see later selections and any change they make
	 * affects the adapter.
	 */
	public List<String> getSelectList(){
		return selectList;
	}

	/**
	 * Leaving the mode clears the selection, so the next entry starts empty; entering hides the
	 * keyboard. The flag is set before refresh so rebuilt rows read the new mode.
	 */
	public void setIsMoreOperate(boolean _isMoreOperate){
		if(!_isMoreOperate){
			selectList.clear();
			activity.getButtomMoreMenu().setVisibility(View.GONE);
		}else{
			activity.getButtomMoreMenu().setVisibility(View.VISIBLE);
			activity.hideKeyboardAndOther();
		}
		this.isMoreOperate = _isMoreOperate;
		refresh();
	}
	public boolean getIsMoreOperate(){
		return this.isMoreOperate;
	}
	/**
	 * Read by getView and by the row click listeners; assigning it directly skips the menu and
	 * selection updates that setIsMoreOperate makes.
	 */
	public boolean isMoreOperate = false;
	private String TAG = "chatmsg";

	private ChatActivity activity;
	private EMConversation conversation;
	/**
	 * The conversation is fetched once here, and every later count and item lookup uses it.
	 */
	public MessageAdapter(ChatActivity activity, String username) {
		this.activity = activity;

		// 获取当前conversation对象
		conversation = EMChatManager.getInstance().getConversation(username);
	}

	public int getCount() {
		return conversation.getMsgCount();
	}

	public void refresh() {
		notifyDataSetChanged();

	}

	public EMMessage getItem(int position) {
		return conversation.getMessage(position);
	}

	public long getItemId(int position) {
		return position;
	}



	/**
	 * 获取item类型数
	 *
	 */
	public int getViewTypeCount() {
		// Must cover every value getItemViewType returns for known types; the sixteen constants
		// run from 0 to 15.
		return 16;
	}

	/**
	 * 获取item类型
	 */
	public int getItemViewType(int position) {
		// For text, is_voice_call is checked before is_video_call, so a received text with both
		// flags set maps to MESSAGE_TYPE_RECV_VOICE_CALL (13). Other body types map by direction
		// only. Unknown types return -1, which AdapterView treats as ITEM_VIEW_TYPE_IGNORE, so
		// such rows are not recycled.
		EMMessage message = conversation.getMessage(position);
		if (message.getType() == EMMessage.Type.text) {
			return (message.getBooleanAttribute("is_voice_call", false)) ? (message.getDirect() == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_VOICE_CALL
					: MESSAGE_TYPE_SENT_VOICE_CALL)
					: (message.getBooleanAttribute("is_video_call", false) ? (message
					.getDirect() == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_VIDEO_CALL
					: MESSAGE_TYPE_SENT_VIDEO_CALL)
					: (message.getDirect() == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_TXT
					: MESSAGE_TYPE_SENT_TXT));
		} else if (message.getType() == EMMessage.Type.img) {
			return message.getDirect() == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_IMAGE
					: MESSAGE_TYPE_SENT_IMAGE;
		} else if (message.getType() == EMMessage.Type.map) {
			return message.getDirect() == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_LOCATION
					: MESSAGE_TYPE_SENT_LOCATION;
		} else if (message.getType() == EMMessage.Type.audio) {
			return message.getDirect() == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_VOICE
					: MESSAGE_TYPE_SENT_VOICE;

		} else if (message.getType() == EMMessage.Type.video) {
			return message.getDirect() == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_VIDEO
					: MESSAGE_TYPE_SENT_VIDEO;

		} else if (message.getType() == EMMessage.Type.file) {
			return message.getDirect() == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_FILE
					: MESSAGE_TYPE_SENT_FILE;
		} else {
			return -1;// invalid
		}

	}

	/**
	 * One id per kind and direction pair, from 0 to 15; the ids must stay distinct and below
	 * getViewTypeCount.
	 */
	private static final int MESSAGE_TYPE_RECV_TXT = 0;
	private static final int MESSAGE_TYPE_SENT_TXT = 1;
	private static final int MESSAGE_TYPE_SENT_IMAGE = 2;
	private static final int MESSAGE_TYPE_SENT_LOCATION = 3;
	private static final int MESSAGE_TYPE_RECV_LOCATION = 4;
	private static final int MESSAGE_TYPE_RECV_IMAGE = 5;
	private static final int MESSAGE_TYPE_SENT_VOICE = 6;
	private static final int MESSAGE_TYPE_RECV_VOICE = 7;
	private static final int MESSAGE_TYPE_SENT_VIDEO = 8;
	private static final int MESSAGE_TYPE_RECV_VIDEO = 9;
	private static final int MESSAGE_TYPE_SENT_FILE = 10;
	private static final int MESSAGE_TYPE_RECV_FILE = 11;
	private static final int MESSAGE_TYPE_SENT_VOICE_CALL = 12;
	private static final int MESSAGE_TYPE_RECV_VOICE_CALL = 13;
	private static final int MESSAGE_TYPE_SENT_VIDEO_CALL = 14;
	private static final int MESSAGE_TYPE_RECV_VIDEO_CALL = 15;


	/**
	 * Holds the convertView passed to the most recent getView call, which may be null, and is
	 * overwritten on every call.
	 */
	public View enableView;
	@SuppressLint("NewApi")
	public View getView(final int position, View convertView, ViewGroup parent) {
		Log.i(TAG, "getView: start"+System.currentTimeMillis());
		enableView = convertView;
		EMMessage message = getItem(position);

		// A message with no sender is given the logged-in user's full id, so it renders as this
		// user's own. The message object is changed in place.
		if(message.getFrom()==null || message.getFrom().length()==0){
			String user = EMSessionManager.getLoginInfo().getCode();
			String userFullId = IDUtils.getFullId(user, IDUtils.IDType.TYPE_USER);
			message.setFrom(userFullId);
		}

		// Every body is cast to MessageBody; the conversation and timers are set before BodyHelper
		// builds or rebinds the row.
		MessageBody body = (MessageBody) message.getBody();
		body.setConversation(conversation);
		body.setTimers(timers);
		View result = BodyHelper.getView(activity, convertView, position, body);

		result.setClickable(true);
		// A new listener is attached on every bind. In select mode a tap toggles the row's key;
		// otherwise it only hides the keyboard. In either mode the checkbox image and bottom
		// buttons then follow whether the list is non-empty, not whether this row's key is in it.
		// The try block absorbs a missing holder or checkbox.
		result.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BaseMsgUI.MessageHolder tag = (BaseMsgUI.MessageHolder) v.getTag();

				// 勾选操作
				if(isMoreOperate){
					if(tag!=null)
						MessageAdapter.this.doSelect(tag._PK_);
				}else{
					activity.hideKeyboardAndOther();
				}
				try{
					boolean isSelect =  (MessageAdapter.this.selectList.size() != 0);

					if(isSelect){
						tag.more_select_box.setImageResource(R.drawable.selecter_selected_icon);
						activity.setButtomEnable(true);
					}else{
						tag.more_select_box.setImageResource(R.drawable.selecter_unselected_icon);
						activity.setButtomEnable(false);
					}
				}catch (Exception e) {e.printStackTrace();}

			}
		});

		// The select-mode display is applied only when the row has a holder with a checkbox and
		// the activity has a bottom menu.
		BaseMsgUI.MessageHolder holder = (BaseMsgUI.MessageHolder) result.getTag();
		if(holder != null && holder.more_select_box != null && activity.getButtomMoreMenu() != null){
			// 是否显示勾选
			if(isMoreOperate){
				activity.getButtomMoreMenu().setVisibility(View.VISIBLE);

				holder.more_select_box.setVisibility(View.VISIBLE);
				// In select mode the checkbox gets a 24dp width and a 10dp right margin.
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.more_select_box.getLayoutParams();
				layoutParams.width = MomentsUtils.dip2px(activity, 24);
				layoutParams.rightMargin = MomentsUtils.dip2px(activity, 10);
				holder.more_select_box.setLayoutParams(layoutParams);

				// A row without a key cannot be shown as selected; it is only logged.
				if(TextUtils.isEmpty(holder._PK_)){
					EMLog.d("Message", "-------------------is null");
				}else if(selectList.contains(holder._PK_)){
					holder.more_select_box.setImageResource(R.drawable.selecter_selected_icon);
				}else{
					holder.more_select_box.setImageResource(R.drawable.selecter_unselected_icon);
				}

				ShowSearchView(true,activity.chatType);

			}else{
				activity.getButtomMoreMenu().setVisibility(View.GONE);
				holder.more_select_box.setVisibility(View.INVISIBLE);
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.more_select_box.getLayoutParams();
				// Outside select mode the box is INVISIBLE, 1px wide and has no margin, so it
				// takes almost no room in the row.
				layoutParams.width = 1;
				layoutParams.rightMargin = 0;
				holder.more_select_box.setLayoutParams(layoutParams);

				ShowSearchView(false,activity.chatType);
			}
		}
		// Only outgoing messages get a resend tap. The dialog is started with request code 32 and
		// carries the row position as an extra.
		if (message.getDirect() == EMMessage.Direct.SEND) {
			View sendStatus = result.findViewById(R.id.msg_status);
			if (sendStatus != null) {
				sendStatus.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity, AlertDialog.class);
                        intent.putExtra("msg", activity.getString(com.melmeza.base.R.string.confirm_resend));
						intent.putExtra("title", activity.getString(com.melmeza.base.R.string.resend));
						intent.putExtra("cancel", true);
						intent.putExtra("position", position);

						activity.startActivityForResult(intent, 32);
					}
				});
			}
		}
		Log.i(TAG, "getView: end"+System.currentTimeMillis());

		return result;
	}

	/**
	 * In select mode, hides the user or group input container and shows enter_record when it
	 * exists. Out of select mode, shows the container again and hides enter_record. Chat types
	 * other than USER or GROUP change neither container.
	 */
	private void ShowSearchView(boolean show,int chatType) {
		if(show){
			if(chatType == CommTypeUtils.USER){
				activity.container_to_user.setVisibility(View.GONE);
			}else if(chatType == CommTypeUtils.GROUP){
				activity.container_to_group.setVisibility(View.GONE);
			}
			if(activity.enter_record!=null)
				activity.enter_record.setVisibility(View.VISIBLE);
		}else{
			if(chatType == CommTypeUtils.USER){
				activity.container_to_user.setVisibility(View.VISIBLE);
				activity.enter_record.setVisibility(View.GONE);
			}else if(chatType == CommTypeUtils.GROUP){
				activity.container_to_group.setVisibility(View.VISIBLE);
				activity.enter_record.setVisibility(View.GONE);
			}
		}
	}
}
