/*
 * Renders the chat row for a hybrid text message, which carries a title, body text, an image and
 * an importance flag. getView reuses a row only when its tag is this Holder built for the same
 * sent or received direction. Otherwise it inflates the matching layout and caches its child
 * views. Every call then refreshes the message id, header, importance marker, text and image, and
 * rebinds the click and long-click handlers. A tap opens a separate activity that is given only
 * the message id.
 */
package com.melmeza.cochat.bodyui;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.base.log.EMLog;
import com.melmeza.cochat.ui.activity.ChatActivity;
import com.melmeza.cochat.ui.activity.HybirdtextShowActivity;
import com.melmeza.echat.R;
import com.melmeza.function.body.HybirdTextMsgBody;

public class HybirdTextMsgUI extends BaseMsgUI {
    private static final String TAG = "HybirdTextMsgUIUtil";

    /**
     * Adds the clickable container, title, content, image and importance marker to the shared
     * holder fields.
     */
    public static class Holder extends MessageHolder {
        public RelativeLayout rl_container;
        public TextView title;
        public TextView content;
        public ImageView img;
        public ImageView iv_important;
    }


    public static View getView(final ChatActivity activity, View convertView, final int position, final HybirdTextMsgBody messageBody) {
        HybirdTextMsgUI.Holder holder = null;
        if (convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof Holder)) {
        } else {
            holder = (HybirdTextMsgUI.Holder) convertView.getTag();
            // The direction decides which layout was inflated, so a mismatch forces a fresh
            // inflate rather than binding into the wrong layout.
            if (holder.isReceived == messageBody.isReceived()) {
                EMLog.d(TAG, "view 对象重用成功。");
            } else {
                holder = null;
            }
        }
        if (holder == null) {
            if (messageBody.isReceived()) {
                convertView = View.inflate(activity, R.layout.row_received_hybirdtext, null);
            } else {
                convertView = View.inflate(activity, R.layout.row_sent_hybirdtext, null);
            }

            holder = new HybirdTextMsgUI.Holder();
            holder.nicknameView = (TextView) convertView.findViewById(R.id.tv_nickname);
            holder.head_iv = (ImageView) convertView.findViewById(R.id.iv_userhead);
            holder.timestamp = (TextView) convertView.findViewById(R.id.timestamp);
            holder.newmessage = (TextView) convertView.findViewById(R.id.old_message);
            holder.tv_ack = (TextView) convertView.findViewById(R.id.tv_ack);
            holder.pb = (ProgressBar) convertView.findViewById(R.id.pb_sending);
            holder.staus_iv = (ImageView) convertView.findViewById(R.id.msg_status);
            holder.more_select_box = (ImageView) convertView.findViewById(R.id.more_select_box);

            // Stored so that the direction check above works when this row is recycled.
            holder.isReceived = messageBody.isReceived();
            // The container is the view with id tv_chatcontent; both the tap and the long-press
            // handlers are attached to it.
            holder.rl_container = (RelativeLayout) convertView.findViewById(R.id.tv_chatcontent);
            holder.title = (TextView) convertView.findViewById(com.melmeza.R.id.title);
            holder.content = (TextView) convertView.findViewById(com.melmeza.base.R.id.content);
            holder.img = (ImageView) convertView.findViewById(R.id.img);
            holder.iv_important = (ImageView) convertView.findViewById(R.id.iv_important);
            convertView.setTag(holder);
        }

        holder._PK_ = messageBody.getEMMessage().getMsgId();
        showBaseInfo(activity,holder,position,holder.nicknameView,holder.head_iv,holder.timestamp,messageBody);

        // Visibility is set in both branches because a recycled row may still show the marker left
        // by an earlier important message.
        if (messageBody.isImportant()) {
            holder.iv_important.setVisibility(View.VISIBLE);
        } else {
            holder.iv_important.setVisibility(View.GONE);
        }
        holder.title.setText(messageBody.getTitle());
        holder.content.setText(messageBody.getContent());
        // Image display is left to the body, which is handed the holder's ImageView.
        messageBody.showImg(holder.img);

        // 点击事件的处理
        holder.rl_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the message id travels in the intent, under the INTENT_MESSAGE_ID key; the
                // body itself is not passed.
                Intent intent = new Intent(activity, HybirdtextShowActivity.class);
                intent.putExtra("INTENT_MESSAGE_ID", messageBody.getEMMessage().getMsgId());
                activity.startActivity(intent);
            }
        });
        // Set on each bind, like the click handler, so a long press acts on the current position
        // and body.
        setOnLongClickListener(activity, holder.rl_container, position, messageBody);
        // 显示发送状态
        showSendStatus(activity,holder.staus_iv,holder.pb,messageBody);
        // 显示消息ack回执
        if(holder.tv_ack != null){
            // Skipped when the inflated layout has no tv_ack view, since findViewById then
            // returned null.
            showTvAck(activity,holder.tv_ack,messageBody);
        }
        return convertView;
    }
}
