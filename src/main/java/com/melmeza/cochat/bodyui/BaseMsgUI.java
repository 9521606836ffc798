/*
 * Holds the static binding steps that message rows share: sender name and avatar, time header,
 * new-message marker, send status and read receipts, plus the long-press menu. Row renderers such
 * as AppMsgUI call these on each bind with a MessageHolder subclass. showSendStatus also starts
 * sending: an outgoing message not yet in SUCCESS, FAIL or INPROGRESS goes through EMChatManager,
 * and the callbacks save the new status and refresh the chat on the UI thread.
 */
package com.melmeza.cochat.bodyui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmeza.base.BuildConfig;
import com.melmeza.base.R;
import com.melmeza.base.callback.EMCallBack;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.cochat.dialog.ChatMsgMenuDialog;
import com.melmeza.cochat.ui.activity.ChatActivity;
import com.melmeza.cochat.ui.activity.GroupDetailsActivity;
import com.melmeza.cochat.ui.activity.MsgPeopleDetailActvity;
import com.melmeza.cochat.ui.activity.UserDetailActivity;
import com.melmeza.function.body.MessageBody;
import com.melmeza.function.em.EMChatManager;
import com.melmeza.function.em.EMConversationManager;
import com.melmeza.function.em.EMMessage;
import com.melmeza.function.em.EMMessageManager;
import com.melmeza.function.utils.FunctionModuleIsShowUtils;

import java.util.Date;

public class BaseMsgUI {
	
	/**
	 * Views common to message rows; findViewById yields null when a layout lacks one, which is why
	 * they are null-checked before use. _PK_ holds the shown message's id and isReceived its
	 * direction.
	 */
	public static class MessageHolder {
		
		public ImageView more_select_box;
		public ImageView head_iv;
		public TextView newmessage;
		public TextView tv_ack;
		public TextView timestamp;
		public TextView nicknameView;
		
		public ImageView staus_iv;
		public ProgressBar pb;
		public String _PK_;
		
		public boolean isReceived;
	}
	
	
	
	/**
	 * 显示基本信息（头像，昵称，时间，新消息标识，不含已读未读）
	 */
	public static void showBaseInfo(final Activity activity,final MessageHolder holder, int position,final TextView nicknameView, final ImageView head_iv, final TextView timestamp,
			final MessageBody messageBody) {
		// 如果是群聊，显示发送者姓名
		IDUtils.IDType idType = IDUtils.getType(messageBody.getEMMessage().getConversationChatter());
		// The sender name is set only in group conversations, where several people write.
		if (idType==IDUtils.IDType.TYPE_GROUP && nicknameView != null) {
			nicknameView.setText(messageBody.getEMMessage().getFromName());
			nicknameView.setVisibility(View.VISIBLE);
		}
		// 显示头像
		if (head_iv != null) {
			String from=messageBody.getEMMessage().getFrom();
			String fromUrl=ImagebaseUtils.getIconUrl(from, IDUtils.getType(from));
			ImageLoaderService.getInstance().displayImage(fromUrl, head_iv, ImagebaseUtils.getUserImageOptions(messageBody.getEMMessage().getFromName(), head_iv, BuildConfig.userImageOptionsShowtextNum),ImageLoaderParam.getIconImageParam());
			
			// Tapping the avatar opens the user or group detail screen, chosen by the sender id's
			// type; other types do nothing.
			head_iv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					String from=messageBody.getEMMessage().getFrom();
					IDUtils.IDType idType = IDUtils.getType(from);
					String code = IDUtils.getId(from);
					if (idType==IDUtils.IDType.TYPE_USER) {
						Intent intent = new Intent(activity,
								UserDetailActivity.class).putExtra("userId", code);
						activity.startActivity(intent);
					}else if(idType==IDUtils.IDType.TYPE_GROUP){
						Intent intent = new Intent(activity,
								GroupDetailsActivity.class).putExtra("groupId", code);
						activity.startActivity(intent);
					}
				}

			});
			// A long press passes the sender's id to replyLongClick, which needs the activity to
			// be a ChatActivity; returning true consumes the press.
			head_iv.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					String from=messageBody.getEMMessage().getFrom();
					IDUtils.getType(from);
					String code = IDUtils.getId(from);
					// 回复
					((ChatActivity) activity).replyLongClick(code);
					return true;
				}

			});
		}
		//显示新消息标识
		if (holder.newmessage != null) {
			if (messageBody.getEMMessage().getBooleanAttribute("newmessage", false)) {
				holder.newmessage.setVisibility(View.VISIBLE);
			} else {
				holder.newmessage.setVisibility(View.GONE);
			}
		}
		// 显示消息的发送时间
		if (timestamp != null) {
			String nowTime=DateUtils.getChatDetailTime(new Date(messageBody.getEMMessage().getMsgTime()));
			// The first row always shows its time. Later rows compare with the conversation
			// message at position - 1, so adapter positions must match conversation indexes, and a
			// time close enough to the previous one is hidden.
			if (position == 0) {
				timestamp.setText(nowTime);
				timestamp.setVisibility(View.VISIBLE);
			} else {
				// 与上一条消息时间比较，间隔不够近则显示
				if (DateUtils.isCloseEnough(messageBody.getEMMessage().getMsgTime(), messageBody.getConversation().getMessage(position -1).getMsgTime())) {
					timestamp.setVisibility(View.GONE);
				} else {
					timestamp.setText(nowTime);
					timestamp.setVisibility(View.VISIBLE);
				}
			}
		}
		
	}
	
	/**
	 * 设置对话框长按点击事件
	 */
	public static void setOnLongClickListener(final ChatActivity activity, View contentView,
			final int position, final MessageBody messageBody) {
		// The long press opens ChatMsgMenuDialog for this message and position and consumes the
		// event.
		contentView.setClickable(true);
		contentView.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				ChatMsgMenuDialog dialogForMenu=new ChatMsgMenuDialog(activity,messageBody.getEMMessage(), position);
				dialogForMenu.render();
				return true;
			}
		});

	}
	
	/**
	 * 根据消息发送状态显示
	 * */
	public static void showSendStatus(final ChatActivity activity, final ImageView staus_iv, final ProgressBar pb, final MessageBody messageBody) {
		// Received messages have no send status. Any other status, such as CREATE, starts a send
		// from here, so binding a new outgoing message is what sends it.
		if (!messageBody.isReceived()) {
			switch (messageBody.getEMMessage().status) {
			case SUCCESS:
				pb.setVisibility(View.GONE);
				staus_iv.setVisibility(View.GONE);
				break;
			case FAIL:
				pb.setVisibility(View.GONE);
				staus_iv.setVisibility(View.VISIBLE);
				break;
			case INPROGRESS:
				pb.setVisibility(View.VISIBLE);
				staus_iv.setVisibility(View.GONE);
				break;
			default:
				sendMsgInBackground(activity, staus_iv, pb,messageBody);
			}
		}
	}
	
	/**
	 * 发送消息
	 */
	public static void sendMsgInBackground(final ChatActivity activity, final ImageView staus_iv, final ProgressBar pb, final MessageBody messageBody) {
		staus_iv.setVisibility( View.GONE);
		pb.setVisibility( View.VISIBLE);
		final EMMessage msg=messageBody.getEMMessage();
		// send message
		synchronized (msg) {
			if (msg.status!=EMMessage.Status.CREATE) {
				return;
			}else{
				msg.status=EMMessage.Status.INPROGRESS;
			}
		}
		EMChatManager.getInstance().sendMessage(msg, new EMCallBack() {

			@Override
			public void onSuccess() {
				msg.status=EMMessage.Status.SUCCESS;
				EMMessageManager.getInstance().updateMessage(msg);
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						BaseMsgUI.updateSendedView(activity, messageBody);
						EMConversationManager.getInstance().getConversation(msg.getConversationChatter()).sort();
						activity.refresh();
					}
				});
			}

			@Override
			public void onError(int code, String error) {
			
				activity.showShortMsg(error);
				
				msg.status=EMMessage.Status.FAIL;
				EMMessageManager.getInstance().updateMessage(msg);
				
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// 显示发送失败的感叹号
						BaseMsgUI.showSendStatus(activity, staus_iv, pb,messageBody);
						activity.refresh();
					}
				});
				
			}

			@Override
			public void onTimeout(String message) {
				// A timeout is handled as an error with code 0 and a fixed failure text.
				onError(0,"发送失败：超时");
				super.onTimeout(message);
			}
			@Override
			public void onProgress(int progress, String status) {
			}

		});
		
	}
	
	/**
	 * Shows a failure notice only when the status is FAIL, and tells the adapter to redraw in
	 * every case.
	 */
	private static void updateSendedView(final ChatActivity activity,final MessageBody messageBody) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// 发送失败？
				if(messageBody.getEMMessage().status==EMMessage.Status.FAIL){
					activity.showLongMsg(activity.getString(R.string.send_fail)
							+ activity.getString(com.melmeza.echat.R.string.connect_failuer_toast));
				}
				activity.getAdapter().notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * 显示个人、群消息有几人已读
	 */
	public static void showTvAck(Activity activity,TextView tv_ack, final  MessageBody messageBody) {
		// One-to-one chats show read or unread text. Groups show the unread count, so 3 gives
		// "3人未读", and a tap opens the per-member detail with the server message id and chatter.
		IDUtils.IDType idType = IDUtils.getType(messageBody.getEMMessage().getConversationChatter());
		if (idType == IDUtils.IDType.TYPE_USER) {
			if (messageBody.getEMMessage().getRead_switch()) {
				isShowTvAck(tv_ack);
				int unread_count = messageBody.getEMMessage().getUnread_count();
				if (unread_count == 0) {
					tv_ack.setText(activity.getString(R.string.text_ack_msg));
					tv_ack.setTextColor(activity.getResources().getColor(com.melmeza.echat.R.color.message_read_color));
				} else {
					tv_ack.setText(activity.getString(R.string.unread_message_count));
					tv_ack.setTextColor(activity.getResources().getColor(com.melmeza.echat.R.color.message_text));
				}
			} else {
				tv_ack.setVisibility(View.GONE);
			}
		} else if (idType == IDUtils.IDType.TYPE_GROUP) {
			if (messageBody.getEMMessage().getRead_switch()) {
				isShowTvAck(tv_ack);
				int undread_count = messageBody.getEMMessage().getUnread_count();
				if (undread_count == 0) {
					tv_ack.setText(activity.getString(R.string.msg_whole_read));
					tv_ack.setTextColor(activity.getResources().getColor(com.melmeza.echat.R.color.message_read_color));
				} else {
					tv_ack.setText(undread_count + "人未读");
					tv_ack.setTextColor(activity.getResources().getColor(com.melmeza.echat.R.color.message_text));
				}
				tv_ack.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity, MsgPeopleDetailActvity.class);
						intent.putExtra("MSG_ID", messageBody.getEMMessage().getServerMessageId());
						intent.putExtra("CHATTER", messageBody.getEMMessage().getConversationChatter());
						activity.startActivity(intent);
					}

				});
			} else {
				tv_ack.setVisibility(View.GONE);
			}
		}

		// Visibility is decided here, whatever text was set above. Only SUCCESS messages with the
		// read switch on can show the receipt, so a group message still INPROGRESS keeps its text
		// but stays hidden.
		switch (messageBody.getEMMessage().status) {
			case SUCCESS:

				if (messageBody.getEMMessage().getRead_switch()) {
					isShowTvAck(tv_ack);
				} else {
					tv_ack.setVisibility(View.GONE);
				}
				break;

			default:
				tv_ack.setVisibility(View.GONE);
				break;
		}
	
	}
	
	/**
	 * 根据配置文件是否显示回执消息
	 */
	public static void isShowTvAck(TextView tv_ack) {
		// Whether receipts are shown at all depends on the app's module configuration.
		if (FunctionModuleIsShowUtils.isShowReadContent()) {
			tv_ack.setVisibility(View.VISIBLE);
		} else {
			tv_ack.setVisibility(View.GONE);
		}
	}

}
