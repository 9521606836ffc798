/*
 * Builds or recycles the chat-list row for a rich-text (link card) message. getView picks the
 * received or sent layout and caches its child views in a Holder stored as the view's tag. It then
 * fills the title, the HTML-parsed text, the image and an optional source label. Tapping the card
 * opens the message link through OpenUrlUtils with the chatter's id, name and id type. Long-click,
 * send status and ack text are handed to BaseMsgUI helpers.
 */
package com.melmeza.cochat.bodyui;

import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.ImageLoaderUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.ui.activity.ChatActivity;
import com.melmeza.cochat.webview.WebviewParam;
import com.melmeza.cochat.webview.utils.OpenUrlUtils;
import com.melmeza.echat.R;
import com.melmeza.function.body.RichTextMsgBody;

public class RichTextMsgUI extends BaseMsgUI {
    private static final String TAG = "RichTextMsgUIUtil";

    public static View getView(final ChatActivity activity, View convertView, int position, final RichTextMsgBody messageBody) {
        Holder holder = null;
        // A recycled row is reused only when its holder was built for the same direction (received
        // vs sent), since the two layouts differ. Otherwise holder is cleared and the matching
        // layout is inflated fresh below.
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
                convertView = View.inflate(activity, R.layout.row_received_richtext, null);
            } else {
                convertView = View.inflate(activity, R.layout.row_sent_richtext, null);
            }

            holder = new Holder();
            holder.nicknameView = (TextView) convertView.findViewById(R.id.tv_nickname);
            holder.head_iv = (ImageView) convertView.findViewById(R.id.iv_userhead);
            holder.timestamp = (TextView) convertView.findViewById(R.id.timestamp);
            holder.newmessage = (TextView) convertView.findViewById(R.id.old_message);
            holder.more_select_box = convertView.findViewById(R.id.more_select_box);
            holder.pb = (ProgressBar) convertView.findViewById(R.id.pb_sending);
            holder.tv_ack = (TextView) convertView.findViewById(R.id.tv_ack);
            holder.staus_iv = (ImageView) convertView.findViewById(R.id.msg_status);
            holder.isReceived = messageBody.isReceived();
            holder.rl_container = (RelativeLayout) convertView.findViewById(R.id.tv_chatcontent);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.content = (TextView) convertView.findViewById(R.id.content);
            holder.img = (ImageView) convertView.findViewById(R.id.img);
            holder.ll_soure = (LinearLayout) convertView.findViewById(R.id.ll_soure);
            convertView.setTag(holder);
        }

        // Stamped on every bind, reused holders included, so _PK_ holds the id of the message this
        // row currently shows.
        holder._PK_ = messageBody.getEMMessage().getMsgId();

        showBaseInfo(activity, holder, position, holder.nicknameView, holder.head_iv, holder.timestamp, messageBody);

        //内容、图片
        holder.title.setText(messageBody.getTitle());
        holder.content.setText(Html.fromHtml(messageBody.getText()));
        messageBody.showImg(holder.img);

        // Runs after the texts are set and overrides the title: when both title and text are
        // empty, the card shows only the raw "link" value in link colour and hides content and
        // image. The else branch restores black text and visibility, which a recycled row may have
        // lost in an earlier link-only bind.
        if (StringUtils.isEmpty(messageBody.getTitle()) && StringUtils.isEmpty(messageBody.getText())) {
            //没有标题和内容时只显示link
            holder.title.setText(messageBody.msgBean.getStr("link"));
            holder.title.setTextColor(activity.getResources().getColor(R.color.link_text_color));
            holder.content.setVisibility(View.GONE);
            holder.img.setVisibility(View.GONE);
        } else {
            holder.title.setTextColor(activity.getResources().getColor(R.color.black));
            holder.content.setVisibility(View.VISIBLE);
            holder.img.setVisibility(View.VISIBLE);
        }

        //点击事件
        holder.rl_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String toChatObjId = activity.getToChatObjId();
                String chatterId = toChatObjId;
                // In a chat whose id starts with "u__", the chatter is the message sender rather
                // than the chat id. For example, chat "u__x" with a message from "id123" opens
                // with chatterId "id123".
                if (toChatObjId.startsWith("u__")) {//获取消息的来源
                    chatterId = messageBody.getEMMessage().getFrom();
                }

                String from = messageBody.getMedia();
                String title = messageBody.getTitle();
                String desc = messageBody.getText();
                String url = messageBody.getLink();
                String chatter = activity.getToChatObjName();
                IDUtils.IDType chatterType = IDUtils.getType(chatterId);
                // The inner toParam carries chatter id, name, URL and id type. The outer call
                // wraps it with media, text and title, passing desc before title.
                OpenUrlUtils.open(activity, WebviewParam.toParam(from, desc, title,
                        WebviewParam.toParam(chatterId, chatter, url, chatterType)));
            }
        });

        //显示来源
        if (StringUtils.isNotEmpty(messageBody.getSoureCode())) {
            // The source row is shown only when the source code is non-empty, and is hidden
            // otherwise so recycled rows do not keep an old label.
            holder.ll_soure.setVisibility(View.VISIBLE);
            ImageView icon = (ImageView) holder.ll_soure.findViewById(R.id.from_icon);
            // Only codes with the "APP_" prefix load an icon. The prefix is stripped before the
            // URL lookup, so "APP_mail" asks for the icon of "mail".
            if (messageBody.getSoureCode().startsWith("APP_")) {
                String uri = ImagebaseUtils.getAppIconUrl(messageBody.getSoureCode().substring("APP_".length()));
                ImageLoaderUtils.displayImage(uri, icon, ImagebaseUtils.getAppImageOptions(), ImageLoaderParam.getIconImageParam());
            }

            TextView form = (TextView) holder.ll_soure.findViewById(R.id.from);
            form.setText(messageBody.getSoureName());

        } else {
            holder.ll_soure.setVisibility(View.GONE);
        }

        setOnLongClickListener(activity, holder.rl_container, position, messageBody);
        showSendStatus(activity, holder.staus_iv, holder.pb, messageBody);
        // findViewById returns null when the inflated layout has no tv_ack, so ack text is set
        // only where that view exists.
        if(holder.tv_ack != null){
            showTvAck(activity, holder.tv_ack, messageBody);
        }

        return convertView;
    }

    /**
     * Adds the card views to the shared MessageHolder fields. ll_soure's from_icon and from
     * children are looked up again on each bind rather than cached.
     */
    public static class Holder extends MessageHolder {
        public RelativeLayout rl_container;
        public TextView title;
        public TextView content;
        public ImageView img;
        public LinearLayout ll_soure;

    }
}
