/*
 * Renders a system notice row. getView inflates row_message_system and caches the nickname,
 * timestamp, old-message marker and notice TextView in a Holder set as the view's tag. It then
 * runs the shared showBaseInfo and shows the body's toShow() text.
 */
package com.melmeza.cochat.bodyui;

import android.view.View;
import android.widget.TextView;

import com.melmeza.cochat.ui.activity.ChatActivity;
import com.melmeza.echat.R;
import com.melmeza.function.body.SystemMessageBody;

public class SystemMsgUI extends BaseMsgUI {
    private static final String TAG = "SystemMsgUIUtil";

    public static View getView(ChatActivity activity, View convertView, int position, SystemMessageBody messageBody) {
        Holder holder = null;
        if (null != null) {
            holder = (Holder) convertView.getTag();
        } else {
            convertView = View.inflate(activity, R.layout.row_message_system, null);
            holder = new Holder();
            // isReceived is stored as in the other row types, though one layout serves both
            // directions here.
            holder.isReceived = messageBody.isReceived();

            holder.nicknameView = (TextView) convertView.findViewById(R.id.tv_nickname);
            holder.timestamp = (TextView) convertView.findViewById(R.id.timestamp);
            holder.newmessage = (TextView) convertView.findViewById(R.id.old_message);
            holder.tv = (TextView) convertView.findViewById(R.id.message_system);

            convertView.setTag(holder);
        }

        // Set on every call so _PK_ holds the id of the message currently shown.
        holder._PK_ = messageBody.getEMMessage().getMsgId();

        showBaseInfo(activity, holder, position, holder.nicknameView, holder.head_iv, holder.timestamp, messageBody);

        holder.tv.setText(messageBody.toShow());
        return convertView;
    }

    public static class Holder extends MessageHolder {
        public TextView tv;

    }
}
