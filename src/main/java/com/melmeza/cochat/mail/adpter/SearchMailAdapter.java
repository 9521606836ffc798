/*
 * Shows mail search results as list rows, reusing row views through a ViewHolder stored as the
 * view's tag. getView fills a row with sender or recipient and avatar, chosen by the hosting
 * activity's current folder, plus time, subject, summary and status icons. Tapping a row opens
 * MailDetailActivity with the MAIL_ID of every result and the tapped row's index, then refreshes
 * the list.
 */
package com.melmeza.cochat.mail.adpter;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.cochat.mail.activity.AbstractMailActivity;
import com.melmeza.cochat.mail.activity.MailDetailActivity;
import com.melmeza.echat.R;
import com.melmeza.function.mail.service.MailSettingMgr;
import com.melmeza.function.mail.service.MailUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SearchMailAdapter extends ArrayAdapter<Bean> {
    /**
     * This is the same list handed to the ArrayAdapter constructor, so getIdList reads the items
     * the adapter displays.
     */
    private List<Bean> mList;
    private AbstractMailActivity activity;

    public SearchMailAdapter(AbstractMailActivity activity, int resource, List<Bean> objects) {
        super(activity, resource, objects);
        this.mList = objects;
        this.activity = activity;
    }

    public static class ViewHolder {
        public String _PK_;

        TextView tv_send, name, title, content, time, desc_text,mark_text;
        ImageView xuan, iv_error, forward_sign, redflag,important_mail_icon;
        LinearLayout delete;
        ImageView fileFlag;
        LinearLayout mark;

        public ImageView user_icon;
        View user_icon_parent;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A recycled view is reused only if it carries a ViewHolder tag; otherwise a new row is
        // inflated and its child views are looked up once.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        }
        if (holder == null) {
            convertView = View.inflate(getContext(), R.layout.row_email_search, null);

            holder = new ViewHolder();
            convertView.setTag(holder);
            holder.tv_send = (TextView) convertView.findViewById(R.id.tv_send);
            holder.iv_error = (ImageView) convertView.findViewById(R.id.iv_error);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.time = (TextView) convertView.findViewById(com.melmeza.R.id.time);
            holder.title = (TextView) convertView.findViewById(R.id.item_title);

            //头像父节点
            holder.user_icon_parent = convertView.findViewById(R.id.user_icon_parent);
            //头像
            holder.user_icon = (ImageView) convertView.findViewById(R.id.user_icon);
            //收件标签
            holder.mark = (LinearLayout) convertView.findViewById(R.id.mark);
            //收件标签文字
            holder.mark_text = (TextView) convertView.findViewById(R.id.mark_text);

            holder.content = (TextView) convertView.findViewById(com.melmeza.base.R.id.content);
            holder.delete = (LinearLayout) convertView.findViewById(R.id.del);

            holder.xuan = (ImageView) convertView.findViewById(R.id.xuan);
            holder.fileFlag = (ImageView) convertView.findViewById(R.id.fileFlag);
            holder.redflag = (ImageView) convertView.findViewById(R.id.redflag);
            holder.forward_sign = (ImageView) convertView.findViewById(R.id.forward_sign);

            holder.important_mail_icon = (ImageView) convertView.findViewById(R.id.important_mail_icon);
            holder.desc_text = (TextView)convertView.findViewById(R.id.desc_text);
        }
        final Bean data = getItem(position);

        // Any pending avatar load for this recycled ImageView is cancelled, so a load started for
        // an earlier row cannot overwrite this row's avatar.
        ImageLoaderService.getInstance().cancelDisplayTask(holder.user_icon, ImageLoaderParam.getIconImageParam());
        renderNameAndHead(data, holder);

        // 设置时间
        if (data.isNotEmpty("RECEIVE_TIME_DESC")) {
            holder.time.setText(data.getStr("RECEIVE_TIME_DESC"));
        } else {
            try {
                String time = data.getStr("RECEIVE_TIME");
                Date date = DateUtils.stringToDate(time);
                if (date != null) {
                    holder.time.setText(DateUtils.getTimestampString(date));
                }
            } catch (Exception e) {
            }
        }
        // 设置主题名称
        holder.title.setText(data.getStr("SUBJECT"));
        String content = data.getStr("SUMMARY");
        holder.content.setText(content);
        // An OPEN_FLAG of 2 is the only value that shows the red flag.
        if (data.getInt("OPEN_FLAG") == 2) {
            holder.redflag.setVisibility(View.VISIBLE);
        } else {
            holder.redflag.setVisibility(View.GONE);
        }
        // 是否显示重要邮件图标
        if (data.getInt("IMPORTANCE") == 1) {
            holder.important_mail_icon.setVisibility(View.VISIBLE);

        } else {
            holder.important_mail_icon.setVisibility(View.GONE);
        }
        // 是否显示附件图标
        if (data.getInt("FILE_FLAG") == 1) {
            holder.fileFlag.setVisibility(View.VISIBLE);
        } else {
            holder.fileFlag.setVisibility(View.GONE);
        }
        // If R_FLAG and F_FLAG are both "1", the combined reply-forward icon is shown. Otherwise
        // OPERATION_FLAG "1" shows reply, "2" shows forward, and anything else hides the icon
        // while keeping its space (INVISIBLE).
        if (data.equals("R_FLAG", "1") && data.equals("F_FLAG", "1")) {
            holder.forward_sign.setImageResource(R.drawable.gray_repley_forward);
            holder.forward_sign.setVisibility(View.VISIBLE);
        } else {
            String flag = data.getStr("OPERATION_FLAG");
            if ("1".equals(flag)) {
                holder.forward_sign.setImageResource(R.drawable.gray_reply);
                holder.forward_sign.setVisibility(View.VISIBLE);
            } else if ("2".equals(flag)) {
                holder.forward_sign.setImageResource(R.drawable.gray_forward);
                holder.forward_sign.setVisibility(View.VISIBLE);
            } else {
                holder.forward_sign.setVisibility(View.INVISIBLE);
            }
        }

        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The ID list is built at click time from the whole list, and indexOf gives the
                // tapped mail's position in it, or -1 if its MAIL_ID is absent.
                ArrayList<String> idList = getIdList();
                Intent intent = new Intent(getContext(), MailDetailActivity.class);
                intent.putStringArrayListExtra("ID_LIST_MAIL", idList);
                intent.putExtra("ID_INDEX_MAIL", idList.indexOf(data.getStr("MAIL_ID")));
                getContext().startActivity(intent);
                restore();
            }
        });
        return convertView;
    }

    /**
     * 渲染昵称与头像
     *
     * @param data 邮件信息
     */
    protected void renderNameAndHead(Bean data, ViewHolder holder) {
        // 发件人姓名，头像
        String nick_name, userCode;
        // Sent mail first sets the sending-state label (shown only for SEND_FLAG 3), then falls
        // through to the draft and outbox handling. In other folders tv_send is not touched here.
        switch (activity.getFolder()) {
            case "已发送邮件": // 已发送邮箱
                if (data.getInt("SEND_FLAG") == 3) {
                    holder.tv_send.setVisibility(View.VISIBLE);
                } else {
                    holder.tv_send.setVisibility(View.GONE);
                }
                // 继续按收件人显示
            case "草稿": // 草稿邮箱
            case "OUTBOX": // 发件箱
                // Folders listed by recipient hide the avatar, use no user code, and take the name
                // parsed from MAIL_TO, falling back to the "no receiver" string.
                holder.user_icon_parent.setVisibility(View.GONE);
                userCode = "";
                // 收件人姓名，头像默认
                nick_name = MailUtils.parseMailName(data.getStr("MAIL_TO"));
                if (TextUtils.isEmpty(nick_name)) {
                    nick_name = activity.getString(com.melmeza.base.R.string.no_receive);
                }
                break;
            // All other folders show the sender: USER_NAME first, then MAIL_FROM, then the "no
            // sender" string, with USER_CODE used for the avatar.
            default:
                holder.user_icon_parent.setVisibility(View.VISIBLE);
                userCode = data.getStr("USER_CODE");
                nick_name = data.getStr("USER_NAME");
                if (TextUtils.isEmpty(nick_name)) {
                    nick_name = data.getStr("MAIL_FROM");
                }
                if (TextUtils.isEmpty(nick_name)) {
                    nick_name = activity.getString(com.melmeza.base.R.string.no_sender);
                }
                break;
        }

        // The "NO" head-picture setting hides the avatar in every folder. Otherwise a name-based
        // drawable is shown first as a placeholder, and then the user-code avatar URL is loaded
        // over it.
        if (MailSettingMgr.getMailSettingHeadPicture().equals("NO")) {
            holder.user_icon_parent.setVisibility(View.GONE);
        } else {
            String uri = ImagebaseUtils.getUserIconUrl(userCode);
            holder.user_icon.setImageDrawable(ImagebaseUtils.getMailIconDrawable(nick_name));
            ImageLoaderService.getInstance().displayImage(uri, holder.user_icon,
                    ImagebaseUtils.getNullOptions(), ImageLoaderParam.getIconImageParam());
        }
        holder.name.setText(nick_name);
    }

    /**
     * MAIL_ID values are collected in list order, so an index in this list matches the row
     * position.
     */
    private ArrayList<String> getIdList() {
        ArrayList<String> list = new ArrayList<>();
        for (Bean bean : mList) {
            list.add(bean.getStr("MAIL_ID"));
        }
        return list;
    }

    private void restore() {
        notifyDataSetChanged();
    }
}
