/*
 * Lists the address fields of one mail, with each row holding a name, an address and a group label
 * such as sender, send time or attachment. A group label is drawn only on the first of consecutive
 * rows sharing it. Tapping a row with a valid address opens that person, using the whole mail bean
 * when one was supplied. The ViewHolder is kept under a keyed tag on the row view.
 */
package com.melmeza.cochat.mail.adpter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.bodyui.MailFileHelper;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.mail.service.MailUtils;

import java.util.List;

public class MailDetailItemAdapter extends ArrayAdapter<Bean> {

    private BaseActivity activity;
    private Bean mailBean;

    public MailDetailItemAdapter(BaseActivity activity, List<Bean> list, Bean mailBean) {
        // Resource 0 is passed because getView inflates mail_item itself and never relies on the
        // superclass's layout.
        super(activity, 0, list);
        this.activity = activity;
        this.mailBean = mailBean;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView != null) {
            // The holder is stored under the key company_item_text, so a recycled view without
            // that key is treated as new.
            holder = (ViewHolder) convertView.getTag(R.id.company_item_text);
        }
        if (holder == null) {
            convertView = View.inflate(getContext(), R.layout.mail_item, null);
            holder = new ViewHolder();
            convertView.setTag(R.id.company_item_text, holder);
            holder.icon_attachbtn = (ImageView) convertView.findViewById(R.id.icon_attach);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.mail = (TextView) convertView.findViewById(R.id.mail);
            holder.from = (TextView) convertView.findViewById(R.id.from);
        }
        final Bean data = getItem(position);
        if (data == null) {
            return convertView;
        }
        String name = data.getStr("BEAN_NAME");
        final String mail = data.getStr("BEAN_MAIL");
        String from = data.getStr("BEAN_FROM");
        if (StringUtils.isEmpty(from)) {
            holder.from.setVisibility(View.INVISIBLE);
        } else {
            holder.from.setVisibility(View.VISIBLE);
        }
        // This check decides the label's final visibility. For example, two consecutive rows with
        // the same BEAN_FROM show the label only on the first of them.
        if (position > 0 && from.equals(getItem(position - 1).get("BEAN_FROM"))) {
            holder.from.setVisibility(View.INVISIBLE);
        } else {
            holder.from.setVisibility(View.VISIBLE);
        }
        // Without a name, a send-time row hides the name view, and any other row shows its address
        // in the name slot.
        if (StringUtils.isEmpty(name)) {
            if (getContext().getResources().getString(com.melmeza.base.R.string.send_time).equals(from)) {
                holder.name.setVisibility(View.GONE);
            } else {
                name = mail;
            }
        } else {
            holder.name.setVisibility(View.VISIBLE);
            // The attachment icon is only updated on rows that have a name, and it appears only
            // when the group is the attachment label.
            if (getContext().getResources().getString(com.melmeza.base.R.string.attachment).equals(from)) {
                holder.icon_attachbtn.setVisibility(View.VISIBLE);
            } else {
                holder.icon_attachbtn.setVisibility(View.GONE);
            }
        }
        // A final copy is needed because name may have been replaced by the address above and is
        // captured in the click listener.
        final String finalName = name;
        holder.name.setText(name);
        holder.mail.setText(mail);
        holder.from.setText(from);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps on rows whose address fails isRightfulMail do nothing. With a mail bean,
                // the contact opens with the row data and the whole mail. Without one, it opens
                // from the address and the displayed name alone.
                if(MailUtils.isRightfulMail(mail)){
                    if (mailBean != null) {
                        MailFileHelper.openMailUserContact(activity, data, mailBean, false);
                    } else {
                        MailFileHelper.openMailUser(activity, mail, finalName, false);
                    }
                }
            }
        });
        return convertView;
    }

    private static class ViewHolder {
        ImageView icon_attachbtn;
        TextView name;
        TextView mail;
        TextView from;
    }
}
