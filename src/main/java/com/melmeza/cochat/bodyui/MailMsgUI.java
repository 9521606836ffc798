package com.melmeza.cochat.bodyui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.base.bean.Lang;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.ui.activity.ChatActivity;
import com.melmeza.cochat.webview.WebviewParam;
import com.melmeza.cochat.webview.utils.OpenUrlUtils;
import com.melmeza.echat.R;
import com.melmeza.function.body.MailMsgBody;

/**
 * Builds or recycles the chat-list row for a mail notice message. It uses a single layout, so any
 * view tagged with a MailMsgUI.Holder is reused with no direction check. The avatar comes from the
 * message's base64 image, or the default avatar when that is empty. The title and content are set
 * as text. A tap opens the message's link in the in-app web view, scoped to the current chat
 * target.
 */
public class MailMsgUI extends BaseMsgUI {

	private static final String	TAG	= "MailMsgUIUtil";

	public static View getView(final ChatActivity activity, View view, final int position, final MailMsgBody messageBody) {
		MailMsgUI.Holder holder = null;

		// The instanceof test ignores holders left by other message types, so only rows built by
		// this class are recycled.
		if (view != null && view.getTag() != null && view.getTag() instanceof MailMsgUI.Holder) {
			holder = (MailMsgUI.Holder) view.getTag();
			EMLog.d(TAG, "view 对象重用成功。");
		}

		// 没有可重用的 view 时新建一个。
		if (holder == null) {
			view = View.inflate(activity, R.layout.row_message_mail, null);
			holder = new Holder();
			holder.timestamp = (TextView) view.findViewById(R.id.timestamp);// 消息的时间
			holder.newmessage = (TextView) view.findViewById(R.id.old_message);// 消息来数
			// isReceived is recorded only when the view is created; a recycled holder keeps the
			// value it got at creation.
			holder.isReceived = messageBody.isReceived();
			holder.mail_content = (TextView) view.findViewById(R.id.mail_content);
			holder.head_iv = (ImageView) view.findViewById(R.id.iv_userhead);
			holder.more_select_box = (ImageView) view.findViewById(R.id.more_select_box);
			holder.message_title = (TextView) view.findViewById(R.id.message_title);
			holder.ll_container = view.findViewById(R.id.ll_container);
			view.setTag(holder);
		}

		// Set on every bind, new or recycled, so the row's id always matches the message now
		// shown.
		holder._PK_ = messageBody.getEMMessage().getMsgId();

		// The head view argument is null here. The avatar is set just below from the message's own
		// base64 data instead.
		showBaseInfo(activity, holder, position, holder.nicknameView, null, holder.timestamp, messageBody);
		if (StringUtils.isNotEmpty(messageBody.getBase64())) {
			holder.head_iv.setImageBitmap(Lang.base64ToBitmap(messageBody.getBase64()));
		} else {
			holder.head_iv.setImageResource(R.drawable.default_avatar);
		}
		holder.mail_content.setText(messageBody.getContent());
		holder.message_title.setText(messageBody.getMessageTitle());
		// The listener is replaced on each bind, so it uses this message's link. The chat target
		// is read from the activity at tap time.
		holder.ll_container.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String fullId = activity.getToChatObjId();
				// The full chat id is split into the bare id and its type, and both go into the
				// web view parameters along with the chat's display name.
				String id = IDUtils.getId(fullId);
				String name = activity.getToChatObjName();
				String url = messageBody.getLink();
				IDUtils.IDType chatterType = IDUtils.getType(fullId);
				WebviewParam param = WebviewParam.toParam(id, name, url, chatterType);
				OpenUrlUtils.open(activity, param);
			}
		});
		setOnLongClickListener(activity, holder.ll_container, position, messageBody);
		return view;
	}

	/**
	 * Caches the mail-row views: the clickable container, the title and the content text.
	 */
	public static class Holder extends MessageHolder {
		public View		ll_container;
		public TextView	message_title;
		public TextView	mail_content;

	}

}
