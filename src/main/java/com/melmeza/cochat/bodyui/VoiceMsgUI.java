/*
 * Binds one voice message row in the chat list, reusing a tagged Holder only when its
 * sent/received flag matches the message. It sets the length label and bubble width, and attaches
 * the play click and the long-click menu. It shows the playing animation only for the message the
 * activity is currently playing. For received messages it shows or hides the unheard marker, and
 * it makes the audio available locally either from base64 data or by a download. A finished
 * download hides the progress bar and rebinds the whole list.
 */
package com.melmeza.cochat.bodyui;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmeza.base.callback.EMCallBack;
import com.melmeza.base.log.EMLog;
import com.melmeza.cochat.adapter.VoicePlayClickListener;
import com.melmeza.cochat.ui.activity.ChatActivity;
import com.melmeza.cochat.user.activity.AdviceActivity;
import com.melmeza.echat.R;
import com.melmeza.function.body.VoiceMessageBody;
import com.melmeza.function.em.EMMessage;

/**
 * 描述:语音信息的渲染支持类 <br>
 */

public class VoiceMsgUI extends BaseMsgUI {
	private static final String TAG = "VoiceMsgUIUtil";
	
	/**
	 * Sent and received voice rows use different layouts, so a recycled view with a different
	 * direction is dropped and inflated again. Views whose tag is not this Holder are never
	 * reused.
	 */
	public static View getView(final ChatActivity activity, View convertView, int position, final VoiceMessageBody messageBody){
		Holder holder = null;
		//本函数考虑view对象重用所以，优先判断对象是否可重用。
		//1、当然判断对象的前提是，view是存在的，有值的。
		//2、继而判断在该view的tag是否可用。
		if(convertView != null && convertView.getTag() != null && convertView.getTag() instanceof Holder){
			holder = (Holder)convertView.getTag();
			//3、判断该对象接收发送标记是否一致。
			if(holder.isReceived != messageBody.isReceived()){
				holder = null;
			}else{
				EMLog.d(TAG, "view 对象重用成功。");
			}
		}
		

		//4、最后判断如果上述条件都不成立
		if(holder == null){
			//则新建立对象。
			//第1步找布局来当供普通消息用。
			if(messageBody.isReceived()){
				convertView = View.inflate(activity, R.layout.row_received_voice, null);
			}else{
				convertView = View.inflate(activity, R.layout.row_sent_voice, null);
			}
			//第2步建holder
			holder = new Holder();
			//第3步标记
			holder.isReceived = messageBody.isReceived();
			//第4步 设置所有属性。
			holder.nicknameView = (TextView) convertView.findViewById(R.id.tv_nickname);//复用
			holder.head_iv = (ImageView)convertView.findViewById(R.id.iv_userhead);//复用
			holder.timestamp = (TextView)convertView.findViewById(R.id.timestamp);//复用
			holder.newmessage = (TextView) convertView.findViewById(R.id.old_message);//复用
			holder.pb = (ProgressBar) convertView.findViewById(R.id.pb_sending);//复用
			holder.staus_iv = (ImageView) convertView.findViewById(R.id.msg_status);//复用
			holder.tv_ack = (TextView) convertView.findViewById(R.id.tv_ack);//复用
			
			//设计数据项
			holder.iv = ((ImageView) convertView.findViewById(R.id.iv_voice));
			holder.iv_voice_ll = (LinearLayout) convertView.findViewById(R.id.iv_voice_parent);
			holder.tv = (TextView) convertView.findViewById(R.id.tv_length);
			holder.iv_read_status = (ImageView) convertView.findViewById(R.id.iv_unread_voice);
			holder.empty_text = (TextView)convertView.findViewById(R.id.empty_text);//复用
			
			holder.more_select_box = (ImageView) convertView.findViewById(R.id.more_select_box);//复用
			
			convertView.setTag(holder);
		}
		
		
		
		//第3步组织各项内容。
		//PK
		holder._PK_ = messageBody.getEMMessage().getMsgId();
		
		//设置基本信息
		showBaseInfo(activity, holder, position, holder.nicknameView, holder.head_iv, holder.timestamp, messageBody);
		
		//取得语音消息体
		final VoiceMessageBody voiceBody = (VoiceMessageBody) messageBody.getEMMessage().getBody();
		//根据时间长短，调整气泡大小
		holder.tv.setText(voiceBody.getLength() + "\"");
		// The length label gets a trailing double quote, so 5 reads 5". The bubble width comes
		// from getRenderWidth for that length and is applied to the empty_text spacer, so longer
		// recordings draw wider bubbles.
		ViewGroup.LayoutParams lp = holder.empty_text.getLayoutParams();
		lp.width = AdviceActivity.getRenderWidth(activity, voiceBody.getLength());
		holder.empty_text.setLayoutParams(lp);
		
		//实装点击事件。
		holder.iv_voice_ll.setOnClickListener(new VoicePlayClickListener(messageBody.getEMMessage(), holder.iv, holder.iv_read_status, activity.getAdapter(), activity, activity.getToChatObjId()));
		
		//实装长按事件，菜单
		setOnLongClickListener(activity, holder.iv_voice_ll, position, messageBody);

		// 根据是否正在播放语音的id和passage中message id是否一致来确定passage中的语音播放状态
		if (activity.playMsgId != null && activity.playMsgId.equals(messageBody.getEMMessage().getMsgId()) && VoicePlayClickListener.isPlaying) {
			// Rows are rebound while audio plays, so without this a recycled or refreshed row
			// would show a static icon for the clip that is playing. The resource is started only
			// if it actually is an AnimationDrawable.
			if (messageBody.getEMMessage().getDirect() == EMMessage.Direct.RECEIVE) {
				holder.iv.setImageResource(R.drawable.chatfrom_voice_playing_f3);
			} else {
				holder.iv.setImageResource(R.drawable.chatto_voice_playing_f3);
			}
			Object drawable = holder.iv.getDrawable();
			if (drawable instanceof AnimationDrawable) {
				((AnimationDrawable) drawable).start();
			}
		} else {
			// Any row that is not the one currently playing gets the still icon for its direction.
			if (messageBody.getEMMessage().getDirect() == EMMessage.Direct.RECEIVE) {
				holder.iv.setImageResource(R.drawable.chatfrom_voice_playing);
			} else {
				holder.iv.setImageResource(R.drawable.chatto_voice_playing);
			}
		}
		
		//未读
		if (messageBody.getEMMessage().getDirect() == EMMessage.Direct.RECEIVE) {
			//录音文件的状态判断
			if (messageBody.getEMMessage().isListened()) {
				// 隐藏语音未播放状态
				holder.iv_read_status.setVisibility(View.INVISIBLE);
			} else {
				// Only received messages change the unheard marker. On sent rows it is left as the
				// layout defines it.
				holder.iv_read_status.setVisibility(View.VISIBLE);
			}

		}
		
		//如果存在base64，转base。
		if(voiceBody.getBase64().length() > 0){
			// Base64 audio is converted locally, and no download is started for it.
			messageBody.transFromBase64(voiceBody);
		}else{
			// With no base64 data, the audio may have to come from the network.
			downloadVoiceFile(voiceBody,holder.pb, activity, messageBody);
		}
		
		//设置发送状态
		showSendStatus(activity, holder.staus_iv, holder.pb, messageBody);
		
		
		
		//显示是否已经回执
		if (holder.tv_ack != null) {
			showTvAck(activity, holder.tv_ack, messageBody);
		}
		
		return convertView;
	}
	
	/**
	 * Adds the voice row's views to the shared MessageHolder fields. empty_text is the spacer
	 * whose width sets the bubble length.
	 */
	public static class Holder extends MessageHolder{
		public ImageView iv;
		public LinearLayout iv_voice_ll;
		public TextView tv;
		public ImageView iv_read_status;
		public TextView empty_text;
	}
	
	/**
	 * Nothing happens when the body already has a local url. The callback is registered before
	 * ensureDownload, so a completion that arrives at any point after the call is still seen.
	 */
	private static void downloadVoiceFile(VoiceMessageBody voiceBody,final ProgressBar pb,final ChatActivity activity,VoiceMessageBody messageBody) {
		if(messageBody.localUrl==null || messageBody.localUrl.length()==0){
			//如果本地localurl不存在，再去执行下载，因为存在上传过来的同时也要下载。
			voiceBody.setDownloadCallback(new EMCallBack() {

                @Override
                public void onSuccess() {
                	
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // The progress bar is hidden on the UI thread. notifyDataSetChanged
                            // then rebinds every row, so this row redraws now that its file is
                            // present.
                            pb.setVisibility(View.INVISIBLE);
                            activity.getAdapter().notifyDataSetChanged();
                        }
                    });
                }

                @Override
                public void onProgress(int progress, String status) {
                }

                @Override
                public void onError(int code, String message) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On failure only the progress bar is hidden, and the list is not
                            // refreshed.
                            pb.setVisibility(View.INVISIBLE);

                        }
                    });
                }
            });
            voiceBody.ensureDownload();
			
		}
	}
}
