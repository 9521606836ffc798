/*
 * Builds the rows of a contact list of Beans, drawing either a person row or a sort-mode switch
 * row. getView reads each item and the one before it to decide whether to show a section header.
 * Headers group by department when SORT_TAG is "DEPT_NAME" and by the HEADER value otherwise. An
 * item whose SORT_TYPE is "CALSORTTYPE" is drawn with one switch view inflated in the constructor,
 * whose two toggles write SORT_TAG and post message 1 to the handler passed in. Person rows reuse
 * recycled views through a tagged ViewHolder and load their avatar through the image loader.
 */
package com.melmeza.cochat.calendar.adpter;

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
import com.melmeza.echat.R;

import java.util.List;

public class ShareCalAdapter extends CalendarContacAdapter {
    /**
     * 记录排序方式的标志
     */
    public String SORT_TAG = "LETTER";
    private final Handler mHandler;
    /**
     * Inflated once in the constructor and returned for every CALSORTTYPE item, so the toggles'
     * listeners and selection state live on this one shared view.
     */
    private final View sort;
    private int res;
    private Context context;
    private LayoutInflater layoutInflater;

    public ShareCalAdapter(Activity context, int resource, List<Bean> objects, ListView listView, Handler handler) {
        super(context, resource, objects, listView, handler);
        this.res = resource;
        this.context = context;
        mHandler = handler;
        layoutInflater = LayoutInflater.from(context);
        sort = View.inflate(context, R.layout.sort_item_layout, null);
    }

    /**
     * Overrides the base hook with an empty body, so no list handling runs for this adapter.
     */
    @Override
    protected void handleListView() {

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The shared sort view is never given a tag, so when it comes back as convertView the
        // holder stays null and a new person row is inflated instead.
        ViewHolder holder = null;
        if (convertView != null)
            holder = (ViewHolder) convertView.getTag();
        //如果是第一次加载，convertView为null	.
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
            // A recycled row may still have an image task bound to its imageView, so that task is
            // cancelled before the row shows another item.
            ImageLoader.getInstance().cancelDisplayTask(holder.imageView);
        }
        Bean user = getItem(position);
        String username = user.getStr("TO_PERSON");
        String header = user.getStr("HEADER");
        String df = user.getStr("DEPT_NAME");
        Bean preUser = null;
        if (position > 0) {
            preUser = getItem(position - 1);
        }
        // Position 0 has no previous item, so both comparison values stay empty strings.
        String fristpr = "";
        String beforedf = "";
        if (preUser != null) {
            fristpr = preUser.getStr("HEADER");
            beforedf = preUser.getStr("DEPT_NAME");
        }
        // Department mode shows a header on the first row and wherever the department changes,
        // e.g. rows with departments A, A, B get headers at rows 0 and 2.
        if (SORT_TAG.equals("DEPT_NAME")) {
            if (position == 0 || (header != null && (preUser == null || !df.equals(beforedf)))) {
                // "#".endsWith(header) is true for "" and "#", so such rows keep their header text
                // but hide it.
                if ("".equals(header) || "#".endsWith(header)) {
                    holder.tvHeader.setVisibility(View.GONE);
                    holder.tvHeader.setText(StringUtils.isEmpty(df) ? header : df);
                } else {
                    holder.tvHeader.setVisibility(View.VISIBLE);
                    holder.tvHeader.setText(StringUtils.isEmpty(df) ? header : df);
                }
            } else {
                holder.tvHeader.setVisibility(View.GONE);
            }
        } else {
            // Letter mode compares HEADER with the previous row's, e.g. headers A, A, B show at
            // rows 0 and 2, with the department text used only when HEADER is empty.
            if (position == 0 || (header != null && (preUser == null || !header.equals(fristpr)))) {
                if ("".equals(header) || "#".endsWith(header)) {
                    holder.tvHeader.setVisibility(View.GONE);
                    holder.tvHeader.setText(StringUtils.isEmpty(df) ? header : df);
                } else {
                    holder.tvHeader.setVisibility(View.VISIBLE);
                    holder.tvHeader.setText(StringUtils.isNotEmpty(header) ? header : df);
                }
            } else {
                holder.tvHeader.setVisibility(View.GONE);
            }
        }
        //判断是否为排序方式切换项
        if (user.getStr("SORT_TYPE").equals(
                "CALSORTTYPE")) {
            if (sort != null)
                convertView = sort;
            // 获得排序切换项中两个TextView的实例
            TextView textView1 = (TextView) convertView
                    .findViewById(R.id.btn_type_friend);
            TextView textView2 = (TextView) convertView
                    .findViewById(R.id.btn_type_org);
            // 设置监听器
            textView1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tapping the toggle that is already selected returns early, so the handler is
                    // not messaged again for the current mode.
                    if (v.isSelected()) {
                        return;
                    }
                    v.setSelected(true);
                    // SORT_TAG is set to the mode being left: message 1 on mHandler flips it to
                    // the other mode and reorders the data.
                    SORT_TAG = "DEPT_NAME";
                    mHandler.sendEmptyMessage(1);
                }
            });
            // 设置监听器
            textView2.setOnClickListener(new View.OnClickListener() {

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
            // 根据当前排序方式设置选中状态
            if (SORT_TAG.equals("LETTER")) {
                textView1.setSelected(true);
                textView2.setSelected(false);
            } else {
                textView1.setSelected(false);
                textView2.setSelected(true);
            }
        } else {
            // The icon URL comes from the TO_PERSON value, while the options are built from
            // TO_PERSON__NAME and the avatar view.
            String icon = ImagebaseUtils.getUserIconUrl(username);
            ImageLoaderService.getInstance().displayImage(icon, holder.avatar,
                    ImagebaseUtils.getUserImageOptions(user.getStr("TO_PERSON__NAME"), holder.avatar, BuildConfig.userImageOptionsShowtextNum),
                    ImageLoaderParam.getIconImageParam());
            holder.avatar.setVisibility(View.VISIBLE);
            holder.name.setText(user.getStr("TO_PERSON__NAME"));
            holder.name.setVisibility(View.VISIBLE);
            holder.positions.setText(user.getStr("USER_POST"));
            holder.positions.setVisibility(View.VISIBLE);
            // The department line is shown only in LETTER mode; in department mode the section
            // header already carries the department name.
            if (SORT_TAG.equals("LETTER")) {
                holder.department.setText(user.getStr("DEPT_NAME"));
                holder.department.setVisibility(View.VISIBLE);
            } else {
                holder.department.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    /**
     * Holds the child views found once when a row is inflated, so a recycled row is filled without
     * another findViewById lookup.
     */
    private static class ViewHolder {
        TextView department;
        TextView positions;
        ImageView iv_switch_arrows;
        ImageView open;
        ImageView close;
        ImageView imageView;
        ImageView avatar;
        TextView unreadMsgView;
        TextView name;
        TextView tvHeader;
    }
}
