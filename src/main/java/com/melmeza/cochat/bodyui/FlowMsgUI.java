/*
 * Builds or recycles the chat list row for a flow message, choosing a sent or received layout from
 * the body's direction. getView caches the row's child views in a Holder stored as the row's tag,
 * so a recycled row whose direction matches skips the findViewById lookups. Each call then rebinds
 * the title, description, department and category text and hands header, send status and ack
 * display to the inherited helpers. Last, it attaches click and long-click handlers that capture
 * the current body.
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
import com.melmeza.cochat.webview.WebviewParam;
import com.melmeza.cochat.webview.utils.OpenUrlUtils;
import com.melmeza.echat.R;
import com.melmeza.function.body.FlowMsgBody;

public class FlowMsgUI extends BaseMsgUI {
    private static final String TAG = "FlowMsgUIUtil";

    /**
     * Adds the four flow text views and the clickable container to the shared holder fields; one
     * instance lives in each row's tag.
     */
    public static class Holder extends MessageHolder {
        public LinearLayout ll_container;
        public TextView tv_flow_title;
        public TextView tv_flow_desc;
        public TextView tv_flow_depart;
        public TextView tv_big_category;
    }

    public static View getView(final ChatActivity activity, View convertView, final int position, final FlowMsgBody messageBody) {
        FlowMsgUI.Holder holder = null;
        // A row can be reused only if its tag is this Holder type; a missing or foreign tag falls
        // through with holder still null.
        if (convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof Holder)) {

        } else {
            holder = (FlowMsgUI.Holder) convertView.getTag();
            // Sent and received rows come from different layouts, so a row built for a received
            // message (isReceived true) that is now given a sent body is dropped and a sent layout
            // is inflated.
            if (holder.isReceived == messageBody.isReceived()) {
                EMLog.d(TAG, "view 对象重用成功。");
            } else {
                holder = null;
            }
        }
        if (holder == null) {
            if (messageBody.isReceived()) {
                convertView = View.inflate(activity, R.layout.row_received_flow, null);
            } else {
                convertView = View.inflate(activity, R.layout.row_sent_flow, null);
            }

            holder = new FlowMsgUI.Holder();
            // Storing the direction here is what the reuse check above compares against on later
            // calls.
            holder.isReceived = messageBody.isReceived();
            holder.nicknameView = (TextView) convertView.findViewById(R.id.tv_nickname);
            holder.head_iv = (ImageView) convertView.findViewById(R.id.iv_userhead);
            holder.timestamp = (TextView) convertView.findViewById(R.id.timestamp);
            holder.newmessage = (TextView) convertView.findViewById(R.id.old_message);
            holder.tv_ack = (TextView) convertView.findViewById(R.id.tv_ack);
            holder.pb = (ProgressBar) convertView.findViewById(R.id.pb_sending);
            holder.staus_iv = (ImageView) convertView.findViewById(R.id.msg_status);
            holder.more_select_box = (ImageView) convertView.findViewById(R.id.more_select_box);
            holder.tv_flow_title = (TextView) convertView.findViewById(R.id.tv_flow_title);
            holder.tv_flow_desc = (TextView) convertView.findViewById(R.id.tv_flow_desc);
            holder.tv_flow_depart = (TextView) convertView.findViewById(R.id.tv_flow_depart);
            holder.tv_big_category = (TextView) convertView.findViewById(R.id.tv_big_category);
            holder.ll_container= (LinearLayout) convertView.findViewById(R.id.ll_container);

            // Tagging the row lets a later getView with this view recover the holder instead of
            // repeating every lookup.
            convertView.setTag(holder);
        }

        // 设置数据
        holder._PK_ = messageBody.getEMMessage().getMsgId();
        holder.tv_flow_title.setText(messageBody.getTitle());
        holder.tv_flow_desc.setText(messageBody.getDesc());
        holder.tv_flow_depart.setText(messageBody.getFlowFromDepart());
        holder.tv_big_category.setText(messageBody.getFlowType());
        showBaseInfo(activity,holder,position,holder.nicknameView,holder.head_iv,holder.timestamp,messageBody);
        showSendStatus(activity,holder.staus_iv,holder.pb,messageBody);
        // 显示消息ack回执
        if(holder.tv_ack != null){
            // Called only when the inflated layout defines tv_ack, since findViewById returns null
            // for a missing id.
            showTvAck(activity,holder.tv_ack,messageBody);
        }
        // A new listener is set on every bind, so a recycled row opens the link of the message it
        // now shows, not the one it was first built for.
        holder.ll_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String fullId = activity.getToChatObjId();
                String url = messageBody.getLink();
                String title = messageBody.getDesc();
                // The chatter type is derived from the conversation id and passed with that id,
                // the link and the description (used as the page title) to the web page opener.
                IDUtils.IDType chatterType = IDUtils.getType(fullId);

                OpenUrlUtils.open(activity, WebviewParam.toParam(fullId, title, url,chatterType));
            }
        });
        setOnLongClickListener(activity, holder.ll_container, position, messageBody);
        return convertView;
    }

}
