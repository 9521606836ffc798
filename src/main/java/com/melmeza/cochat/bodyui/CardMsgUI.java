/*
 * Binds a contact card message, showing a name and the card's phone numbers one per line in a sent
 * or received row. Tapping the card opens a bottom menu to save the contact locally or dial one of
 * the numbers. The reuse check, holder caching and shared sender, status, acknowledgement and
 * long-press handling follow the same pattern as the other BaseMsgUI subclasses.
 */
package com.melmeza.cochat.bodyui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.log.EMLog;
import com.melmeza.cochat.dialog.CommonBottomMenuDialog;
import com.melmeza.cochat.ui.activity.ChatActivity;
import com.melmeza.cochat.ui.activity.UserDetailSettingActivity;
import com.melmeza.echat.R;
import com.melmeza.function.body.CardMsgBody;
import com.melmeza.function.em.EMContact;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.ArrayList;
import java.util.List;

public class CardMsgUI extends BaseMsgUI {
	private static final String TAG = "CardMsgUIUtil";

	/**
	 * Returns the recycled view when its holder matches the message direction, otherwise a newly
	 * inflated card row.
	 */
	public static View getView(final ChatActivity activity, View convertView, final int position,
							   final CardMsgBody messageBody) {
		CardMsgUI.Holder holder = null;
		if (convertView != null && convertView.getTag() != null && convertView.getTag() instanceof CardMsgUI.Holder) {
			holder = (CardMsgUI.Holder) convertView.getTag();
			if (holder.isReceived == messageBody.isReceived()) {
				EMLog.d(TAG, "view 对象重用成功。");
			} else {
				holder = null;
			}
		}
		if (holder == null) {
			if (messageBody.isReceived()) {
				convertView = View.inflate(activity, R.layout.row_received_card, null);
			} else {// 自己发的
				convertView = View.inflate(activity, R.layout.row_sent_card, null);
			}
			holder = new CardMsgUI.Holder();
			holder.nicknameView = (TextView) convertView.findViewById(R.id.tv_nickname);
			holder.head_iv = (ImageView) convertView.findViewById(R.id.iv_userhead);
			holder.timestamp = (TextView) convertView.findViewById(R.id.timestamp);
			holder.newmessage = (TextView) convertView.findViewById(R.id.old_message);
			holder.tv_chatcontent = (RelativeLayout) convertView.findViewById(R.id.tv_chatcontent);
			// Title and content ids come from different R classes, so each lookup must keep its
			// own package.
			holder.title = (TextView) convertView.findViewById(com.melmeza.R.id.title);
			holder.content = (TextView) convertView.findViewById(com.melmeza.base.R.id.content);
			holder.tv_ack = (TextView) convertView.findViewById(R.id.tv_ack);
			holder.pb = (ProgressBar) convertView.findViewById(R.id.pb_sending);
			holder.staus_iv = (ImageView) convertView.findViewById(R.id.msg_status);
			holder.more_select_box = (ImageView) convertView.findViewById(R.id.more_select_box);
			holder.newmessage = (TextView) convertView.findViewById(R.id.old_message);
			holder.isReceived = messageBody.isReceived();
			holder.tv_chatcontent = (RelativeLayout) convertView.findViewById(R.id.tv_chatcontent);
			holder.title = (TextView) convertView.findViewById(com.melmeza.R.id.title);
			holder.content = (TextView) convertView.findViewById(com.melmeza.base.R.id.content);
			convertView.setTag(holder);
		}

		// Refreshed on every bind so a reused row carries the current message id.
		holder._PK_ = messageBody.getEMMessage().getMsgId();
		showBaseInfo(activity, holder, position, holder.nicknameView, holder.head_iv, holder.timestamp, messageBody);
		showSendStatus(activity, holder.staus_iv, holder.pb, messageBody);
		if (holder.tv_ack != null) {
			showTvAck(activity, holder.tv_ack, messageBody);
		}
		holder.title.setText(messageBody.getName());
		// Joins each entry's VALUE with newlines and no trailing one: entries A and B give "A\nB",
		// one entry gives just that value, an empty list gives empty text.
		StringBuilder text = new StringBuilder();
		List<Bean> list = messageBody.getMobileList();
		for (int i = 0; i < list.size(); i++) {
			text.append(list.get(i).getStr("VALUE"));
			if (i != list.size() - 1)
				text.append("\n");
		}
		holder.content.setText(text.toString());
		holder.tv_chatcontent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The menu is rebuilt on each tap from the current number list: one save item
				// first, then one dial item per number carrying its bean as data.
				final List<CommonMenuItem> menuItemList = new ArrayList<>();
				menuItemList.add(CommonMenuItem.create("SAVE_TO_CONTACT", activity.getString(com.melmeza.base.R.string.Save_Phone_Address_List)));
				List<Bean> list = messageBody.getMobileList();
				for (int i = 0; i < list.size(); i++) {
					String num = list.get(i).getStr("VALUE");
					menuItemList.add(CommonMenuItem.create("PHONE_CALL", activity.getString(com.melmeza.base.R.string.dial_mobile, num), 0, list.get(i)));
				}
				CommonBottomMenuDialog dialog = new CommonBottomMenuDialog(activity, menuItemList, null);
				dialog.itemClick(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The clicked item is read from the view tag; with no tag nothing happens
						// and the dialog stays open.
						CommonMenuItem menu = (CommonMenuItem) v.getTag();
						if (menu != null) {
							switch (menu.getCode()) {
								case "SAVE_TO_CONTACT":
									EMContact contact = new EMContact();
									contact.setName(messageBody.getName());
									List<Bean> list = messageBody.getMobileList();
									// Only the first two numbers are saved, as mobile and office
									// phone in that order; further numbers are dropped, and an
									// empty list saves the name alone.
									if (list.size() > 1) {
										contact.set("USER_MOBILE", list.get(0).getStr("VALUE"));
										contact.set("USER_OFFICE_PHONE", list.get(1).getStr("VALUE"));
									} else if (list.size() == 1) {
										contact.set("USER_MOBILE", list.get(0).getStr("VALUE"));
									}
									UserDetailSettingActivity.saveToLocalContact(activity, contact, null);
									break;
								case "PHONE_CALL":
									String num = menu.getData().getStr("VALUE");
									// ACTION_DIAL opens the dialer with the number filled in and
									// does not place the call; NEW_TASK is set on the intent.
									Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + num));
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									activity.startActivity(intent);
									break;
							}
							// Reached for any code, known or not, once a tagged item was clicked.
							dialog.dismiss();
						}
					}
				});
			}
		});

		setOnLongClickListener(activity, holder.tv_chatcontent, position, messageBody);
		return convertView;
	}

	/**
	 * Card views on top of the shared MessageHolder fields.
	 */
	public static class Holder extends MessageHolder {
		public RelativeLayout tv_chatcontent;
		public TextView title;
		public TextView content;
	}
}
