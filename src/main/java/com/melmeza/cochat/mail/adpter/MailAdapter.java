/*
 * Renders the mail Beans of the current folder in recycled rows and keeps an edit mode whose
 * selection is a set of MAIL_ID strings. getView binds each row through renderMajorData and
 * renderNameAndHead and wires its taps. In edit mode a tap toggles selection; otherwise it opens
 * the detail screen with the ids of every row. Selection changes always report to the activity
 * through enableMenu, and entering or leaving edit mode goes through setEditing, which also drives
 * the activity's menu and mode. The notifyData overloads replace the list or change one row.
 */
package com.melmeza.cochat.mail.adpter;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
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
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Mail rows of one folder, with the edit mode that selects mails (by MAIL_ID) for the batch actions
 * of the folder screen.
 */
public class MailAdapter extends ArrayAdapter<Bean> {

    /**
     * The host screen: its folder name picks how names and avatars render, and it receives menu
     * and mode changes.
     */
    protected AbstractMailActivity activity;

    /** Position of the row left swiped open, -1 when none is open. */
    protected int pos = -1;

    protected int screenWidth;

    protected boolean isEditing = false;

    /**
     * The selected MAIL_IDs, keyed by id rather than position, so the selection survives list
     * refreshes; insertion order is kept and duplicates are ignored.
     */
    protected Set<String> selectCollect = new LinkedHashSet<String>();

    public MailAdapter(AbstractMailActivity activity, List<Bean> objects) {
        super(activity, 0, objects);
        this.activity = activity;
        this.screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
    }

    public static class ViewHolder {
        public String _PK_;

        public TextView tv_send, name, title, content, time, mark_text;
        public ImageView xuan, forward_sign, redflag, important_mail_icon, fileFlag;
        public LinearLayout mail_subject, mark, delete;
        public HorizontalScrollView scrollView;

        public ImageView user_icon;
        public View user_icon_parent;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled view without a ViewHolder tag is treated like no view and replaced by a fresh
        // inflation.
        ViewHolder holder = null;
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        }
        if (holder == null) {
            convertView = View.inflate(getContext(), R.layout.row_email_search, null);
            holder = new ViewHolder();
            convertView.setTag(holder);
            holder.tv_send = (TextView) convertView.findViewById(R.id.tv_send);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.title = (TextView) convertView.findViewById(R.id.item_title);
            holder.user_icon_parent = convertView.findViewById(R.id.user_icon_parent);
            holder.user_icon = (ImageView) convertView.findViewById(R.id.user_icon);
            holder.content = (TextView) convertView.findViewById(R.id.content);
            holder.xuan = (ImageView) convertView.findViewById(R.id.xuan);
            holder.fileFlag = (ImageView) convertView.findViewById(R.id.fileFlag);
            holder.redflag = (ImageView) convertView.findViewById(R.id.redflag);
            holder.forward_sign = (ImageView) convertView.findViewById(R.id.forward_sign);
            holder.important_mail_icon = (ImageView) convertView.findViewById(R.id.important_mail_icon);
        }
        final Bean data = getItem(position);
        // Records which mail the recycled row now shows.
        holder._PK_ = data.getStr("MAIL_ID");
        // Cancels any avatar load still pending for this ImageView, so a previous mail's picture
        // cannot land on the reused row.
        ImageLoaderService.getInstance().cancelDisplayTask(holder.user_icon, ImageLoaderParam.getIconImageParam());
        renderMajorData(holder, data);

        if (isEditing) {
            holder.xuan.setVisibility(View.VISIBLE);
        } else {
            holder.xuan.setVisibility(View.GONE);
        }
        // The check mark follows selectCollect even outside edit mode, where the icon is hidden.
        if (selectCollect.contains(data.getStr("MAIL_ID"))) {
            holder.xuan.setImageResource(R.drawable.img_contact_list_item_check_selected_origin);
        } else {
            holder.xuan.setImageResource(R.drawable.img_contact_list_item_check_normal_origin);
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEditing) {
                    // In edit mode a tap toggles this mail and redraws the list to update its
                    // check mark.
                    selected(position);
                    notifyDataSetChanged();
                } else {
                    // The detail screen gets every id in row order plus this mail's index, for
                    // example index 2 of five ids, so it can page through the folder.
                    ArrayList<String> idList = getIdList();
                    Intent intent = new Intent(getContext(), MailDetailActivity.class);
                    intent.putStringArrayListExtra("ID_LIST_MAIL", idList);
                    intent.putExtra("ID_INDEX_MAIL", idList.indexOf(data.getStr("MAIL_ID")));
                    getContext().startActivity(intent);
                    // Resets the open-row position and refreshes the list.
                    restore();
                }
            }
        });
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press enters edit mode first, which builds the menu, then selects the
                // pressed mail so the menu becomes enabled.
                setEditing(true);
                selected(position);
                return true;
            }
        });
        return convertView;
    }

    /** Time, subject, summary and the importance, unread, attachment and reply/forward marks. */
    protected void renderMajorData(ViewHolder holder, Bean data) {
        renderNameAndHead(data, holder);
        // A ready-made time text wins; otherwise RECEIVE_TIME is parsed and formatted, and an
        // unparsable or failing value leaves the time text unchanged.
        if (data.isNotEmpty("RECEIVE_TIME_DESC")) {
            holder.time.setText(data.getStr("RECEIVE_TIME_DESC"));
        } else {
            try {
                Date date = DateUtils.stringToDate(data.getStr("RECEIVE_TIME"));
                if (date != null) {
                    holder.time.setText(DateUtils.getMailTime(date));
                }
            } catch (Exception e) {
            }
        }
        if (data.isNotEmpty("SUBJECT")) {
            holder.title.setText(data.getStr("SUBJECT"));
        } else {
            holder.title.setText(R.string.no_subject);
        }
        holder.content.setText(data.getStr("SUMMARY"));

        // IMPORTANCE 1 shows the importance icon, OPEN_FLAG 2 (unopened) the red flag, and
        // FILE_FLAG 1 the attachment mark.
        holder.important_mail_icon.setVisibility(data.getInt("IMPORTANCE") == 1 ? View.VISIBLE : View.GONE);
        holder.redflag.setVisibility(data.getInt("OPEN_FLAG") == 2 ? View.VISIBLE : View.GONE);
        holder.fileFlag.setVisibility(data.getInt("FILE_FLAG") == 1 ? View.VISIBLE : View.GONE);
        // R_FLAG and F_FLAG both at "1" get the combined reply-and-forward icon; otherwise
        // OPERATION_FLAG "1" means replied and "2" means forwarded.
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
                // INVISIBLE keeps the icon's space, so the row layout stays the same.
                holder.forward_sign.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Sent, draft and outbox rows show the recipient without an avatar; other folders show the
     * sender with the avatar, unless the head-picture setting is "NO".
     */
    protected void renderNameAndHead(Bean data, ViewHolder holder) {
        String nickName, userCode;
        // tv_send is hidden by default and shown only for sent mails with SEND_FLAG 3.
        holder.tv_send.setVisibility(View.GONE);
        switch (activity.getFolder()) {
            case "已发送邮件":
                if (data.getInt("SEND_FLAG") == 3) {
                    holder.tv_send.setVisibility(View.VISIBLE);
                }
            // The sent case falls through here, so sent, draft and outbox rows all show the parsed
            // recipient and use an empty user code.
            case "草稿":
            case "OUTBOX":
                holder.user_icon_parent.setVisibility(View.GONE);
                userCode = "";
                nickName = MailUtils.parseMailName(data.getStr("MAIL_TO"));
                if (TextUtils.isEmpty(nickName)) {
                    nickName = activity.getString(R.string.no_receive);
                }
                break;
            default:
                holder.user_icon_parent.setVisibility(View.VISIBLE);
                userCode = data.getStr("USER_CODE");
                // Name fallback order: USER_NAME, then MAIL_FROM, then the no-sender string.
                nickName = data.getStr("USER_NAME");
                if (TextUtils.isEmpty(nickName)) {
                    nickName = data.getStr("MAIL_FROM");
                }
                if (TextUtils.isEmpty(nickName)) {
                    nickName = activity.getString(R.string.no_sender);
                }
                break;
        }
        // The head-picture setting "NO" hides the avatar in every folder; otherwise a known user
        // code loads that user's icon, and an empty one draws a drawable generated from the name.
        if (MailSettingMgr.getMailSettingHeadPicture().equals("NO")) {
            holder.user_icon_parent.setVisibility(View.GONE);
        } else if (!TextUtils.isEmpty(userCode)) {
            ImageLoaderService.getInstance().displayImage(ImagebaseUtils.getUserIconUrl(userCode), holder.user_icon,
                    ImagebaseUtils.getMailImageOptions(nickName), ImageLoaderParam.getIconImageParam());
        } else {
            holder.user_icon.setImageDrawable(ImagebaseUtils.getMailIconDrawable(nickName));
        }
        holder.name.setText(nickName);
    }

    /** Replaces the rows with a new list from the folder. */
    public void notifyData(List<Bean> list) {
        // Suppresses per-call notifications so that clear and addAll cause a single refresh;
        // ArrayAdapter's notifyDataSetChanged turns notifying back on.
        setNotifyOnChange(false);
        clear();
        addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Applies a swipe action to one row: DELETE removes it, FLAG_READ / FLAG_UNREAD set its
     * OPEN_FLAG (1 opened, 2 unopened).
     */
    protected void notifyData(int position, String operate) {
        Bean data = getItem(position);
        // Any action closes the open row.
        pos = -1;
        switch (operate) {
            case AbstractMailActivity.DELETE:
                // Dropping the id keeps a deleted mail from staying in the selection and in the
                // batch actions.
                selectCollect.remove(data.getStr("MAIL_ID"));
                setNotifyOnChange(false);
                remove(data);
                break;
            case AbstractMailActivity.FLAG_READ:
                data.set("OPEN_FLAG", 1);
                break;
            case AbstractMailActivity.FLAG_UNREAD:
                data.set("OPEN_FLAG", 2);
                break;
        }
        // An unknown operate value changes nothing but still refreshes the list.
        notifyDataSetChanged();
    }

    /** Toggles the selection of the row's mail and enables the batch buttons while any is selected. */
    protected void selected(int position) {
        String mailId = getItem(position).getStr("MAIL_ID");
        // Set.remove returns false when the id was absent, so one call both tests and unselects:
        // an absent "A" is added, and a second call removes it.
        if (!selectCollect.remove(mailId)) {
            selectCollect.add(mailId);
        }
        activity.enableMenu(!selectCollect.isEmpty());
    }

    public void selectAll() {
        // The set ignores ids already chosen, so this only adds and never unselects.
        selectCollect.addAll(getIdList());
        activity.enableMenu(!selectCollect.isEmpty());
        notifyDataSetChanged();
    }

    /**
     * Returns the live set, not a copy, so later selection changes show through and a caller's
     * edits change the selection.
     */
    public Collection<String> getSelectCollect() {
        return selectCollect;
    }

    /** The MAIL_IDs of all rows, in row order. */
    public ArrayList<String> getIdList() {
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < getCount(); i++) {
            list.add(getItem(i).getStr("MAIL_ID"));
        }
        return list;
    }

    /** Closes the row left open. */
    public void restore() {
        pos = -1;
        notifyDataSetChanged();
    }

    /**
     * Entering edit mode shows the batch buttons of the folder, disabled until a mail is
     * selected; leaving it clears the selection.
     */
    public void setEditing(boolean editing) {
        // The batch menu is built only on the switch into edit mode, not on repeated
        // setEditing(true) calls.
        if (editing && !isEditing) {
            activity.createBottomMenuComplex();
        }
        isEditing = editing;
        if (!editing) {
            // Leaving edit mode drops all selections, so the menu below is reported as disabled.
            selectCollect.clear();
        }
        // The activity learns the mode before the menu state, then the list redraws to show or
        // hide the check marks.
        activity.change(editing);
        activity.enableMenu(!selectCollect.isEmpty());
        notifyDataSetChanged();
    }

    public boolean getIsEditing() {
        return isEditing;
    }
}
