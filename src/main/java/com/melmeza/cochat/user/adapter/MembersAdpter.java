/*
 * Renders member rows for a contacts list built on CalendarContacAdapter and groups them under
 * section headers, either by letter or by department. The public SORT_TAG string chooses the
 * grouping, and getView reads it each time a row is bound. The two buttons in the special
 * CALSORTTYPE row change SORT_TAG and send message 1 to the handler the caller supplied. A header
 * is decided by comparing a row with the one before it, so a header appears only where the
 * grouping value changes and the items need to be ordered by that value already.
 */
package com.melmeza.cochat.user.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melmeza.base.BuildConfig;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.calendar.adpter.CalendarContacAdapter;
import com.melmeza.echat.R;

import java.util.List;

public class MembersAdpter extends CalendarContacAdapter {


    /**
     * Layout resource for ordinary member rows. It is inflated whenever no reusable ViewHolder is
     * found.
     */
    private int res;
    private LayoutInflater layoutInflater;
    private final Handler mHandler;
    private Context context;
    /**
     * A single view inflated once in the constructor. Every CALSORTTYPE row returns this same
     * instance rather than a recycled or freshly inflated view.
     */
    private final View sort;
    /**
     * "LETTER" groups headers by HEADER and shows the department line. "DEPT_NAME" groups by
     * department and hides that line. Any other value uses the letter header logic but still hides
     * the department line.
     */
    public String SORT_TAG = "LETTER";
    public MembersAdpter(Activity context, int resource, List<Bean> objects, ListView listView,Handler handler) {
        super(context, resource, objects, listView,handler);
        this.res = resource;
        this.context = context;
        this.mHandler= handler;
        layoutInflater =  LayoutInflater.from(context);
        sort =  View.inflate(context, R.layout.sort_item_layout, null);

    }


    /**
     * The override has an empty body, so this adapter adds nothing in that hook.
     */
    @Override
    protected void handleListView() {

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // Only a convertView tagged with a ViewHolder is reused. The shared sort view never gets a
        // tag, so when it comes back for recycling a fresh row is inflated instead.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        }

        if (holder == null) {
            convertView = layoutInflater.inflate(res, null);
            holder = new ViewHolder();
            holder.positions = (TextView) convertView.findViewById(R.id.position);

            holder.department = (TextView) convertView.findViewById(R.id.department);

            holder.iv_switch_arrows = (ImageView) convertView.findViewById(R.id.iv_switch_arrows_right);
            holder.open = (ImageView) convertView.findViewById(R.id.iv_switch_close_item);
            holder.close = (ImageView) convertView.findViewById(R.id.iv_switch_open_item);
            holder.imageView = (ImageView) convertView.findViewById(R.id.avatar_xuan);
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            holder.unreadMsgView = (TextView) convertView.findViewById(R.id.unread_msg_number);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.tvHeader = (TextView) convertView.findViewById(R.id.header);
            convertView.setTag(holder);
        } else {
            // The row is being reused for another item, so any pending image-loader display on its
            // imageView is cancelled first.
            ImageLoader.getInstance().cancelDisplayTask(holder.imageView);
        }


        Bean user = this.getItem(position);
        String userCode = user.getStr("USER_CODE");
        String header = user.getStr("HEADER");
        String dept = user.getStr("DEPT_NAME");

        // Row 0 has no predecessor, so shangHeader and shangDept stay "". Row 0 always reaches the
        // show-or-hide choice below.
        Bean preUser = null;
        if (position > 0) {
            preUser = this.getItem(position - 1);
        }

        String shangHeader = "";
        String shangDept = "";
        if (preUser != null) {
            shangHeader = preUser.getStr("HEADER");
            shangDept = preUser.getStr("DEPT_NAME");
        }

        // Example in department mode with depts A, A, B: row 0 shows "A", row 1 is hidden because
        // its dept matches row 0, and row 2 shows "B".
        if (SORT_TAG.equals("DEPT_NAME")) {
            if (position != 0 && (header == null || (preUser != null && dept.equals(shangDept)))) {
                holder.tvHeader.setVisibility(View.GONE);
            } else {
                // "#".endsWith(header) is true only when header is "" or "#". Those rows still get
                // header text set, but the header stays hidden.
                if ("".equals(header)||"#".endsWith(header)){
                    holder.tvHeader.setVisibility(View.GONE);
                    holder.tvHeader.setText(StringUtils.isEmpty(dept)?header:dept);
                }else {
                    holder.tvHeader.setVisibility(View.VISIBLE);
                    holder.tvHeader.setText(StringUtils.isEmpty(dept) ? header : dept);
                }
            }
        } else {
            // Letter mode works the same way, but compares HEADER with the previous row instead of
            // DEPT_NAME.
            if (position != 0 && (header == null || (preUser != null && header.equals(shangHeader)))) {
                holder.tvHeader.setVisibility(View.GONE);
            } else {
                if ("".equals(header)||"#".endsWith(header)){
                    holder.tvHeader.setVisibility(View.GONE);
                    holder.tvHeader.setText(StringUtils.isEmpty(dept) ? header : dept);
                }else {
                    holder.tvHeader.setVisibility(View.VISIBLE);
                    // In letter mode the header letter is preferred, and dept is used only when
                    // the header is empty. Department mode above prefers dept instead.
                    holder.tvHeader.setText(StringUtils.isNotEmpty(header) ? header : dept);
                }
            }
        }
        // The sort-switch row replaces the normal row entirely. The header work done above only
        // affected the holder's view, which is not returned for this row.
        if (user.getStr("SORT_TYPE").equals("CALSORTTYPE")) {
            if (sort != null) {
                convertView = sort;
            }
            final TextView button1 = (TextView) convertView.findViewById(R.id.btn_type_friend);
            final TextView button2 = (TextView) convertView.findViewById(R.id.btn_type_org);

            // Choosing this button switches grouping to DEPT_NAME. A click on a button that is
            // already selected is ignored, so the handler gets message 1 only on an actual change.
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.isSelected()) {
                        return;
                    }
                    v.setSelected(true);
                    SORT_TAG = "DEPT_NAME";
                    mHandler.sendEmptyMessage(1);
                }
            });
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.isSelected()) {
                        return;
                    }
                    v.setSelected(true);
                    SORT_TAG = "LETTER";
                    mHandler.sendEmptyMessage(1);


                }
            });

            // The selected state is applied again on every bind, so the shared sort view always
            // reflects the current SORT_TAG.
            if (SORT_TAG.equals("LETTER")) {
                button1.setSelected(true);
                button2.setSelected(false);
            } else {
                button1.setSelected(false);
                button2.setSelected(true);
            }
            return convertView;
        }



        String uri = ImagebaseUtils.getUserIconUrl(userCode);
        // Loads the avatar from the user code's icon URL. The options are built from USER_NAME,
        // using BuildConfig.userImageOptionsShowtextNum as the text setting.
        ImageLoaderService.getInstance().displayImage(uri,holder.avatar,ImagebaseUtils.getUserImageOptions(user.getStr("USER_NAME"),holder.avatar,BuildConfig.userImageOptionsShowtextNum),ImageLoaderParam.getIconImageParam());

        holder.avatar.setVisibility(View.VISIBLE);
        holder.name.setText(user.getStr("USER_NAME"));
        holder.name.setVisibility(View.VISIBLE);
        holder.positions.setText(user.getStr("USER_POST"));
        holder.positions.setVisibility(View.VISIBLE);
        // In department mode the section header already shows the department, so the per-row
        // department line is shown only in letter mode.
        if (SORT_TAG.equals("LETTER")) {
            holder.department.setText(user.getStr("DEPT_NAME"));
            holder.department.setVisibility(View.VISIBLE);
        } else {
            holder.department.setVisibility(View.GONE);
        }

        return convertView;
    }

    private static class ViewHolder{
        ImageView avatar;
        TextView unreadMsgView;
        TextView name;
        TextView positions;
        TextView  department;
        TextView tvHeader;
        ImageView imageView,iv_switch_arrows,open,close;
    }

}
