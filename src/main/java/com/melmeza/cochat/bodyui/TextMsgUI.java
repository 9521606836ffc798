/*
 * Builds or recycles the chat-list row for a plain text message. getView picks the received or
 * sent layout and reuses a tagged Holder only when its direction matches. It then fills base info,
 * send status and ack, and renders the text with textutillib so URLs and @mentions become
 * clickable spans. URL taps open the in-app web view, phone numbers open the dialer, and @mention
 * taps do nothing.
 */
package com.melmeza.cochat.bodyui;

import android.content.Intent;
import android.net.Uri;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmeza.base.log.EMLog;
import com.melmeza.cochat.ui.activity.ChatActivity;
import com.melmeza.cochat.webview.WebviewParam;
import com.melmeza.cochat.webview.utils.OpenUrlUtils;
import com.melmeza.echat.R;
import com.melmeza.function.body.TextMessageBody;
import com.shuyu.textutillib.TextCommonUtils;
import com.shuyu.textutillib.listener.SpanAtUserCallBack;
import com.shuyu.textutillib.listener.SpanUrlCallBack;
import com.shuyu.textutillib.model.UserModel;

public class TextMsgUI extends BaseMsgUI {
    private static final String TAG = "TextMsgUiUtil";

    public static View getView(final ChatActivity activity, View convertView, int position, final TextMessageBody messageBody) {
        Holder holder = null;
        // A holder from the opposite direction is dropped, because the sent and received layouts
        // differ.
        if(convertView != null && convertView.getTag() != null && convertView.getTag() instanceof Holder) {
            holder = (Holder) convertView.getTag();
            if(holder.isReceived == messageBody.isReceived()){
                EMLog.d(TAG,"view 对象重用成功。");
            }else{
                holder = null;
            }
        }
        if(holder == null){
            if (messageBody.isReceived()) {
                convertView = View.inflate(activity, R.layout.row_received_message, null);
            } else {
                convertView = View.inflate(activity, R.layout.row_sent_message, null);
            }


            holder = new Holder();

            holder.isReceived = messageBody.isReceived();
            holder.nicknameView = (TextView) convertView.findViewById(R.id.tv_nickname);
            holder.head_iv = (ImageView) convertView.findViewById(R.id.iv_userhead);
            holder.timestamp = (TextView) convertView.findViewById(R.id.timestamp);
            holder.newmessage = (TextView) convertView.findViewById(R.id.old_message);
            holder.pb = (ProgressBar) convertView.findViewById(R.id.pb_sending);
            holder.tv_ack = (TextView) convertView.findViewById(R.id.tv_ack);
            holder.staus_iv = (ImageView) convertView.findViewById(R.id.msg_status);
            holder.tv = (TextView) convertView.findViewById(R.id.tv_chatcontent);
            holder.more_select_box = convertView.findViewById(R.id.more_select_box);

            convertView.setTag(holder);
        }

        holder._PK_ = messageBody.getEMMessage().getMsgId();

        showBaseInfo(activity, holder, position, holder.nicknameView, holder.head_iv, holder.timestamp, messageBody);

        showSendStatus(activity, holder.staus_iv, holder.pb, messageBody);
        // Skipped when the inflated layout has no tv_ack view.
        if(holder.tv_ack != null){
            showTvAck(activity, holder.tv_ack, messageBody);
        }

        SpanUrlCallBack spanUrlCallBack = new SpanUrlCallBack() {

            @Override
            public void url(String url) {

                // The URL is passed as both first and third argument with a fixed "details"
                // caption, and the chatter type is derived from the underlying message.
                OpenUrlUtils.open(activity, WebviewParam.toParam(url, "详细内容", url, WebviewParam.getTypeFromMessage(messageBody.getEMMessage())));
            }

            @Override
            public void phone(String phone) {
                // ACTION_DIAL only pre-fills the dialer with the number; the user still places the
                // call, so no call permission is needed.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
                activity.startActivity(intent);
            }


        };

        SpanAtUserCallBack spanAtUserCallBack = new SpanAtUserCallBack() {

            @Override
            public void onClick(UserModel userModel) {

                //空实现
            }
        };

        //当前消息文本
        String content = messageBody.getMessage();

        //解析网址，@xx 符号
        holder.tv.setText(TextCommonUtils.getUrlSmileText(activity,
                content, null, holder.tv,
                activity.getResources().getColor(R.color.attach_blue), true, spanAtUserCallBack, spanUrlCallBack));

        // Without LinkMovementMethod the URL and @mention spans set above would be drawn but would
        // not react to taps.
        holder.tv.setMovementMethod(LinkMovementMethod.getInstance());
        // Long-click is bound to the text view, the same view that receives the link taps.
        setOnLongClickListener(activity, holder.tv, position, messageBody);

        return convertView;
    }

    public static class Holder extends MessageHolder {
        public TextView tv;
    }
}
