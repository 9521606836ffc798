/*
 * Renders a message that carries an application card. The sender, time, send-status, read-receipt
 * and long-press parts come from the shared BaseMsgUI steps, and this code fills in the card's
 * name, fixed title and image. Tapping the card opens the application detail screen with the
 * message's app id.
 */
package com.melmeza.cochat.bodyui;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.cochat.app.activity.AppForSubDetailActivity;
import com.melmeza.cochat.ui.activity.ChatActivity;
import com.melmeza.echat.R;
import com.melmeza.function.body.AppMessageBody;

public class AppMsgUI extends BaseMsgUI{
	private static final String TAG="AppMsgUIUtil";
	
	public static View getView(final ChatActivity activity, View convertView, final int position,
			final AppMessageBody messageBody) {
		Holder holder=null;
		// A recycled row is reused only if its tag is this Holder type and it was built for the
		// same direction. A sent row's layout cannot show a received message, so a mismatch forces
		// a new inflation.
		if (convertView != null && convertView.getTag()!=null &&
				convertView.getTag() instanceof Holder) {
    		holder = (Holder) convertView.getTag();
    		if(holder.isReceived==messageBody.isReceived()) {
				EMLog.d(TAG, "view 对象重用成功。");
			}else{
				holder=null;
			}
    	}
		
		if (holder == null) {
			// Received and sent messages use different layouts. isReceived is stored on the holder
			// so the next reuse check can compare directions.
			if (messageBody.isReceived()) {
				convertView = View.inflate(activity, R.layout.row_received_app, null);
			} else {
				convertView = View.inflate(activity, R.layout.row_sent_app, null);
			}
			holder = new Holder();
			holder.isReceived = messageBody.isReceived();
			holder.nicknameView = ((TextView) convertView
					.findViewById(R.id.tv_nickname));
			holder.head_iv = ((ImageView) convertView
					.findViewById(R.id.iv_userhead));
			holder.timestamp = (TextView) convertView
					.findViewById(R.id.timestamp);

			holder.newmessage = (TextView) convertView
					.findViewById(R.id.old_message);
			holder.tv_ack = (TextView) convertView.findViewById(R.id.tv_ack);
			holder.tv_chatcontent = (RelativeLayout) convertView.findViewById(R.id.tv_chatcontent);
			holder.img = (ImageView) convertView.findViewById(R.id.img);
			holder.title = (TextView) convertView.findViewById(com.melmeza.R.id.title);
			holder.content = (TextView) convertView.findViewById(com.melmeza.base.R.id.content);
			
			holder.pb = ((ProgressBar) convertView.findViewById(R.id.pb_sending));
			holder.staus_iv = ((ImageView) convertView.findViewById(R.id.msg_status));
			holder.more_select_box=((ImageView) convertView.findViewById(R.id.more_select_box));
			convertView.setTag(holder);
		}
		
		// Set on every bind, reused row or not, so the holder names the message it currently
		// shows.
		holder._PK_=messageBody.getEMMessage().getMsgId();
		
		showBaseInfo(activity, holder, position,holder.nicknameView, holder.head_iv, holder.timestamp, messageBody);
		
		showSendStatus(activity, holder.staus_iv, holder.pb, messageBody);
		
		// Only layouts that contain the receipt view get read-receipt handling.
		if(holder.tv_ack!=null) {
			showTvAck(activity, holder.tv_ack,messageBody);
		}
		
		holder.content.setText(messageBody.getName());
		holder.title.setText("信息号名片");
		// The image path comes from the message's IMG field and is turned into a full URL before
		// loading.
		String url=ImagebaseUtils.getImageUrl(messageBody.bean.getStr("IMG"));
		ImageLoaderService.getInstance().displayImage(url, holder.img, ImagebaseUtils.getDefaultOptions(),ImageLoaderParam.getDefaultImageParam());
		holder.tv_chatcontent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity,
						AppForSubDetailActivity.class);
				intent.putExtra("APP_ID", messageBody.getAPPid());
				activity.startActivity(intent);
			}
		});
		
		// A long press on the card opens the shared message menu for this position.
		setOnLongClickListener(activity, holder.tv_chatcontent, position, messageBody);

		return convertView;
	
	}
	
	public static class Holder extends MessageHolder{
		public RelativeLayout tv_chatcontent;
		public TextView content;
		public TextView title;
		public ImageView img;
	}
}
