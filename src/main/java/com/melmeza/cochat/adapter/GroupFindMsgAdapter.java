/*
 * Lists one group's EMMessages as given. Each sender id is resolved to a contact to show the
 * avatar and name, together with the message time and either the text or the message type. The row
 * layout item_find_chat_record is shared with FindChartAdapter.
 */
package com.melmeza.cochat.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.base.BuildConfig;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.echat.R;
import com.melmeza.function.body.TextMessageBody;
import com.melmeza.function.em.EMContactManager;
import com.melmeza.function.em.EMMessage;
import com.melmeza.function.em.EMOrgAddress;

import java.util.Date;
import java.util.List;

/**
 * One group member's messages in a group chat: sender avatar and name, time, and the text (other
 * kinds of message show their type).
 */
public class GroupFindMsgAdapter extends BaseAdapter {
    private final Activity activity;
    private final List<EMMessage> list;

    public GroupFindMsgAdapter(Activity activity, List<EMMessage> list) {
        this.activity = activity;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public EMMessage getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(activity, R.layout.item_find_chat_record, null);
        }
        EMMessage message = getItem(position);
        // IDUtils.getId turns the sender into the user code that both the contact lookup and the
        // avatar URL use.
        String userCode = IDUtils.getId(message.getFrom());
        EMOrgAddress user = EMContactManager.getUser(userCode);
        // When the contact is unknown, the code itself is shown as the name and passed to the
        // avatar options.
        String name = user == null ? userCode : user.getName();
        ImageView avatar = (ImageView) convertView.findViewById(R.id.find_chat_avatar);
        ImageLoaderService.getInstance().displayImage(ImagebaseUtils.getUserIconUrl(userCode), avatar,
                ImagebaseUtils.getUserImageOptions(name, avatar, BuildConfig.userImageOptionsShowtextNum),
                ImageLoaderParam.getIconImageParam());
        ((TextView) convertView.findViewById(R.id.find_chat_name)).setText(name);
        TextView time = (TextView) convertView.findViewById(R.id.find_chat_time);
        // Made visible here because FindChartAdapter, which uses the same layout, never touches
        // the time view.
        time.setVisibility(View.VISIBLE);
        // getMsgTime is taken as epoch milliseconds for the Date.
        time.setText(DateUtils.getConversationTime(new Date(message.getMsgTime())));
        ((TextView) convertView.findViewById(R.id.find_chat_content)).setText(
                message.getBody() instanceof TextMessageBody ? ((TextMessageBody) message.getBody()).getMessage()
                        : "[" + message.getType() + "]");
        return convertView;
    }
}
