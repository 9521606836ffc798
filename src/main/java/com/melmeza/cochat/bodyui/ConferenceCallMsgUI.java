/*
 * Binds a video conference call message into a sent or received chat row, reusing a recycled row
 * when its holder matches. The text shows the body's content, or a cancelled notice that differs
 * by who sent it. A cancel from the other party also clears the shared calling flag in
 * VideoConferenceListener. Tapping the row forwards to the activity's own video button handler.
 */
package com.melmeza.cochat.bodyui;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.cochat.ui.activity.ChatActivity;
import com.melmeza.echat.R;
import com.melmeza.function.body.ConferenceCallMsgBody;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.eventlistener.VideoConferenceListener;

public class ConferenceCallMsgUI extends BaseMsgUI {
	private static final String TAG = "ConferenceCallMsgUIUtil";

	/**
	 * Same reuse rule as the other message UIs: holder class and sent/received direction must both
	 * match, else a new row is inflated.
	 */
	public static View getView(final ChatActivity activity, View convertView, final int position, final ConferenceCallMsgBody messageBody) {
		ConferenceCallMsgUI.Holder holder = null;
		if (convertView != null && convertView.getTag() != null && convertView.getTag() instanceof ConferenceCallMsgUI.Holder) {
			holder = (ConferenceCallMsgUI.Holder) convertView.getTag();
			if (holder.isReceived == messageBody.isReceived()) {
				EMLog.d(TAG, "view 对象重用成功。");
			} else {
				holder = null;
			}
		}
		if (holder == null) {
			if(messageBody.isReceived()){
				convertView = View.inflate(activity, R.layout.row_received_conference_call, null );	
			}else{//自己发的
				convertView = View.inflate(activity, R.layout.row_sent_conference_call, null);
			}
			holder = new ConferenceCallMsgUI.Holder();
			holder.isReceived = messageBody.isReceived();
			holder.nicknameView = (TextView) convertView.findViewById(R.id.tv_nickname);
		    holder.head_iv = (ImageView) convertView.findViewById(R.id.iv_userhead);
		    holder.timestamp = (TextView)convertView.findViewById(R.id.timestamp);
		    holder.newmessage = (TextView)convertView.findViewById(R.id.old_message);
		    holder.tv_ack = (TextView) convertView.findViewById(R.id.tv_ack);
			holder.pb = (ProgressBar) convertView.findViewById(R.id.pb_sending);
			holder.staus_iv = (ImageView)convertView.findViewById(R.id.msg_status);
			holder.more_select_box=(ImageView)convertView.findViewById(R.id.more_select_box);
			holder.tv_name=(TextView)convertView.findViewById(R.id.tv_name);
			holder.ll_container = (LinearLayout)convertView.findViewById(R.id.ll_container);
			holder.content = (TextView)convertView.findViewById(R.id.tv_flow_desc);	
			convertView.setTag(holder);
		}
		
		// Refreshed on every bind so the holder tracks the message currently shown.
		holder._PK_ = messageBody.getEMMessage().getMsgId();
		showBaseInfo(activity, holder, position, holder.nicknameView, holder.head_iv, holder.timestamp, messageBody);
		showSendStatus(activity, holder.staus_iv, holder.pb, messageBody);
		if (holder.tv_ack != null) {
			showTvAck(activity, holder.tv_ack, messageBody);
		}
		// A cancelled call's text depends on who sent it: the current user's full id counts as self.
		if(messageBody.getcanceled()){
			// The sender id is compared with the current user's code converted by IDUtils to a
			// full user id.
			if(messageBody.getEMMessage().getFrom().equals(IDUtils.getFullId(EMSessionManager.getUserCode(), IDUtils.IDType.TYPE_USER))){
				holder.content.setText("已取消");
			}else{
				holder.content.setText("对方已取消");
				// Runs each time such a row is bound, including rebinds while scrolling, so the
				// flag is cleared repeatedly.
				VideoConferenceListener.setIsCalling(false);//对方已取消
			}
		}else{ 
			holder.content.setText(messageBody.getcontent());
		}
		// Passes the activity's btn_video view to its onClick, so a tap behaves like pressing the
		// video button.
		holder.ll_container.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				View view =activity.findViewById(R.id.btn_video);
				activity.onClick(view);
			}
		});
		return convertView;
	}

	/**
	 * Conference-call views on top of the shared MessageHolder fields.
	 */
	public static class Holder extends MessageHolder {
		public TextView tv_name;
		public TextView content;
		public LinearLayout ll_container;
	}
}
