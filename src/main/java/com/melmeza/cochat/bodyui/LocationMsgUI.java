/*
 * Builds or recycles the chat-list row for a location message. A recycled view is kept only when
 * its holder has the same received/sent direction, because the two directions inflate different
 * layouts. The shared BaseMsgUI helpers fill in the sender info, send status and ack. This class
 * then fills in the address title, the address detail and a static map image. It binds a tap that
 * opens the map at the message's coordinates and a long-press that goes to the shared handler.
 */
package com.melmeza.cochat.bodyui;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.LatLng;
import com.melmeza.cochat.gaodemap.helper.GaoDeMapHelper;
import com.melmeza.cochat.ui.activity.ChatActivity;
import com.melmeza.echat.R;
import com.melmeza.function.body.LocationMessageBody;

public class LocationMsgUI extends BaseMsgUI {
	private static final String	TAG	= "LocationMsgUIUtil";

	public static View getView(final ChatActivity activity, View view, final int position, final LocationMessageBody messageBody) {
		LocationMsgUI.Holder holder = null;

		// The instanceof test rejects tags left by other message types' holders; such a view is
		// dropped and a new one inflated.
		if (view != null && view.getTag() != null && view.getTag() instanceof LocationMsgUI.Holder) {
			holder = (LocationMsgUI.Holder) view.getTag();
			// A sent row cannot show a received message or the reverse, since their layouts
			// differ, so a direction mismatch nulls the holder and forces a fresh inflate.
			if (holder.isReceived == messageBody.isReceived()) {
				EMLog.d(TAG, "view 对象重用成功。");
			} else {
				holder = null;
			}
		}

		// 如果 老view 空（第一次调用，或者老视图的接收/发送和新视图的不一致。
		if (holder == null) {
			if (messageBody.isReceived()) {
				view = View.inflate(activity, R.layout.row_received_location, null);
			} else {
				view = View.inflate(activity, R.layout.row_sent_location, null);
			}
			holder = new Holder();
			// Direction is recorded so the next reuse check can compare against it.
			holder.isReceived = messageBody.isReceived();
			holder.nicknameView = (TextView) view.findViewById(R.id.tv_nickname);
			holder.head_iv = (ImageView) view.findViewById(R.id.iv_userhead);
			holder.timestamp = (TextView) view.findViewById(R.id.timestamp);// 消息的时间
			holder.newmessage = (TextView) view.findViewById(R.id.old_message);// 消息来数
			holder.tv_ack = (TextView) view.findViewById(R.id.tv_ack);
			holder.pb = (ProgressBar) view.findViewById(R.id.pb_sending);
			holder.staus_iv = (ImageView) view.findViewById(R.id.msg_status);
			holder.ll_location = (RelativeLayout) view.findViewById(R.id.ll_location);
			holder.locationView = (TextView) view.findViewById(R.id.tv_location);
			holder.locationDetailView = (TextView) view.findViewById(R.id.tv_location_detail);
			holder.img = (ImageView) view.findViewById(R.id.img);
			holder.more_select_box = (ImageView) view.findViewById(R.id.more_select_box);
			view.setTag(holder);
		}

		// Rebound on every call, whether the holder is new or recycled, so a recycled row stops
		// carrying the previous message's id.
		holder._PK_ = messageBody.getEMMessage().getMsgId();

		showBaseInfo(activity, holder, position, holder.nicknameView, holder.head_iv, holder.timestamp, messageBody);
		// 发送消息的圈圈初始化。
		showSendStatus(activity, holder.staus_iv, holder.pb, messageBody);
		// findViewById returns null when the inflated layout has no such view, so the ack text is
		// only shown when the layout provides it.
		if (holder.tv_ack != null) {
			showTvAck(activity, holder.tv_ack, messageBody);
		}

		// The cast throws ClassCastException if the message's body is not a LocationMessageBody.
		final LocationMessageBody locBody = (LocationMessageBody) messageBody.getEMMessage().getBody();

		holder.locationView.setText(locBody.getAddresstitle());
		holder.locationDetailView.setText(locBody.getAddress());
		// The preview is the static map URL from the message body, loaded through the image loader
		// with the chat image settings of this conversation's chatter.
		ImageLoaderService.getInstance().displayImage(messageBody.getStaticUrl(), holder.img, ImagebaseUtils.getNullOptions(),
				ImageLoaderParam.getChatImageParam(messageBody.getEMMessage().getConversationChatter()));

		// Coordinates are captured per bind, and the listener below is replaced each time, so a
		// recycled row opens the location of the message it now shows.
		final LatLng loc = new LatLng(locBody.getLatitude(), locBody.getLongitude());
		holder.ll_location.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GaoDeMapHelper.openLocation(activity, loc.latitude, loc.longitude, locBody.getAddress(), locBody.getAddresstitle());
			}
		});

		setOnLongClickListener(activity, holder.ll_location, position, messageBody);
		return view;
	}

	/**
	 * Caches the location-specific child views on top of the common MessageHolder fields, so
	 * binding a recycled row needs no further findViewById lookups.
	 */
	public static class Holder extends MessageHolder {
		public RelativeLayout	ll_location;
		public TextView			locationView;
		public TextView			locationDetailView;
		public ImageView		img;
	}

}
