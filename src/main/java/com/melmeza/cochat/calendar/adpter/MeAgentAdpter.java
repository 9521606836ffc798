/*
 * Binds rows of people taken from TO_PERSON fields, showing avatar, name, post and department
 * under group headers computed against the previous row. It follows the calendar people adapter
 * but reads TO_PERSON_* keys and uses "TO_PERSON_DEPT_NAME" as the department-mode value of
 * SORT_TAG. A "CALSORTTYPE" row is swapped for one shared toggle view, whose buttons set SORT_TAG
 * and send message 1 to the constructor's Handler. Row children are cached in a ViewHolder kept as
 * each view's tag.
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

public class MeAgentAdpter extends CalendarContacAdapter {
    private final Handler mHandler;
    private LayoutInflater layoutInflater;
    /**
     * "TO_PERSON_DEPT_NAME" groups by department name, and any other value groups by HEADER; the
     * toggle buttons rewrite it.
     */
    public String SORT_TAG="LETTER";
    private Context context;
    private final View sort;

    private int res;
    public MeAgentAdpter(Activity context, int res, List<Bean> objects, ListView listView, Handler mHandler) {
        // Here res goes to the parent as well as being kept for inflation in getView.
        super(context, res, objects, listView, mHandler);
        this.res = res;
        this.context = context;
        this.mHandler = mHandler;
        layoutInflater = LayoutInflater.from(context);
        // One shared view, returned for every CALSORTTYPE row.
        this.sort = View.inflate(context,R.layout.sort_item_layout,null);


    }


    /**
     * Empty override, so the parent's version of this hook does not run for this adapter.
     */
    @Override
    protected void handleListView() {

    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView != null) {
            // A view without a ViewHolder tag, such as the untagged sort view, is inflated afresh
            // below.
            holder = (ViewHolder) convertView.getTag();
        }
        // 数据容器复用获取优化
        if (holder == null) {
            convertView = layoutInflater.inflate(res, null);
            holder = new ViewHolder();
            holder.positions = (TextView) convertView.findViewById(R.id.position);
            holder.department = (TextView) convertView.findViewById(R.id.department);
            holder.iv_switch_arrows = (ImageView) convertView.findViewById(R.id.iv_switch_arrows_right);
            holder.open = (ImageView) convertView.findViewById(R.id.iv_switch_close_item);
            holder.close = (ImageView) convertView.findViewById(R.id.iv_switch_open_item);
            holder.imageView = (ImageView) convertView
                    .findViewById(R.id.avatar_xuan);
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            holder.unreadMsgView = (TextView) convertView
                    .findViewById(R.id.unread_msg_number);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.tvHeader = (TextView) convertView.findViewById(R.id.header);
            convertView.setTag(holder);
        } else {
            // On reuse, cancels any pending ImageLoader task on the selection icon view.
            ImageLoader.getInstance().cancelDisplayTask(holder.imageView);
        }

        Bean user = getItem(position);

        // The avatar URL is keyed by TO_PERSON.
        String userCode = getItem(position).getStr("TO_PERSON");
        String header = user.getStr("HEADER");
        String dept = user.getStr("TO_PERSON_DEPT_NAME");
        // Previous item, null at position 0, is compared to decide whether a new group starts
        // here.
        Bean user1=null;
        if (position>0){
            user1  = getItem(position - 1);

        }
        String shangHeader="";
        String shangDept = "";
        if (user1!=null){
            shangHeader = user1.getStr("HEADER");
            shangDept = user1.getStr("TO_PERSON_DEPT_NAME");
        }
        // Department mode. Because && binds tighter than ||, the test below means header==null ||
        // (user1!=null && dept.equals(shangDept)).
        if (SORT_TAG.equals("TO_PERSON_DEPT_NAME")) {
            //当current position == 0时 或者 获取当前position对应的data中的首字母不等于前一个首字母，则显示header
            if (position != 0 && (header==null|| (user1!=null)&&dept.equals(shangDept)) ) {
                holder.tvHeader.setVisibility(View.GONE);
            }else{
                // An empty HEADER or "#" leaves the tag hidden; for example "#".endsWith("#") is
                // true, giving GONE.
                if (!"".equals(header) && !"#".endsWith(header)){
                    holder.tvHeader.setVisibility(View.VISIBLE);
                    holder.tvHeader.setText(StringUtils.isEmpty(dept)?header:dept);
                }else {
                    holder.tvHeader.setVisibility(View.GONE);
                    // Text is set even while hidden, so a recycled row does not show a stale label
                    // later.
                    holder.tvHeader.setText(StringUtils.isEmpty(dept)?header:dept);
                }
            }
        }else {
            // Letter mode: a previous HEADER "B" and a current "B" hide the tag, while a current
            // "C" shows "C".
            if (position != 0 && (header==null|| (user1!=null)&& header.equals(shangHeader)) ) {
                holder.tvHeader.setVisibility(View.GONE);
            }else{
                if (!"".equals(header) && !"#".endsWith(header)){
                    holder.tvHeader.setVisibility(View.VISIBLE);
                    holder.tvHeader.setText(StringUtils.isNotEmpty(header)?header:dept);
                }else {
                    holder.tvHeader.setVisibility(View.GONE);
                    holder.tvHeader.setText(StringUtils.isEmpty(dept)?header:dept);
                }
            }
        }
        // Control row: the returned view becomes the shared sort view instead of the holder's row.
        if (user.getStr("SORT_TYPE").equals("CALSORTTYPE")){
            if (sort!=null){
                convertView=sort;
            }
            TextView button1 = (TextView)convertView.findViewById(R.id.btn_type_friend);
            TextView button2 = (TextView)convertView.findViewById(R.id.btn_type_org);

            // Listeners are replaced on every bind and write this adapter's SORT_TAG.
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps on the selected button are ignored, so no duplicate message is sent.
                    if (v.isSelected()){
                        return;
                    }
                    v.setSelected(true);
                    SORT_TAG = "TO_PERSON_DEPT_NAME";
                    // Message 1 signals the Handler that the mode changed; no reordering happens
                    // in this adapter.
                    mHandler.sendEmptyMessage(1);
                }
            });
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.isSelected()){
                        return;
                    }
                    v.setSelected(true);
                    SORT_TAG = "LETTER";
                    mHandler.sendEmptyMessage(1);
                }
            });
            // Selection is recomputed from SORT_TAG on each bind, overriding what the listeners
            // set.
            if (SORT_TAG.equals("LETTER")){
                button1.setSelected(true);
                button2.setSelected(false);
            }else {
                button1.setSelected(false);
                button2.setSelected(true);
            }

        }else{
            String uri = ImagebaseUtils.getUserIconUrl(userCode);
            ImageLoaderService.getInstance()
                    .displayImage(uri, holder.avatar,
                            ImagebaseUtils.getUserImageOptions(user.getStr("TO_PERSON__NAME"), holder.avatar, BuildConfig.userImageOptionsShowtextNum),
                            ImageLoaderParam.getIconImageParam());
            // 姓名
            holder.avatar.setVisibility(View.VISIBLE);
            // Name and avatar options both read the TO_PERSON__NAME key.
            holder.name.setText(user.getStr("TO_PERSON__NAME"));
            holder.name.setVisibility(View.VISIBLE);
            holder.positions.setText(user.getStr("TO_PERSON_USER_POST"));
            holder.positions.setVisibility(View.VISIBLE);
            // In department mode the header already shows the department name, so the line is
            // hidden.
            if (SORT_TAG.equals("LETTER")){
                holder.department.setText(user.getStr("TO_PERSON_DEPT_NAME"));
                holder.department.setVisibility(View.VISIBLE);
            }else {
                holder.department.setVisibility(View.GONE);
            }
        }
        return convertView;
    }


    /**
     * Holds one row's child views as its tag, so findViewById runs only when a row is first
     * inflated.
     */
    private static class ViewHolder {
        // 头像
        ImageView avatar;
        // 关闭展开
        ImageView iv_switch_arrows;
        ImageView close;
        ImageView open;
        /**
         * 照片框上的选择图标
         */
        ImageView imageView;
        /**
         * 联系人姓名
         */
        TextView name;
        /**
         * 联系人职位
         */
        TextView positions;

        /**
         * 未读条数
         */
        TextView unreadMsgView;

        /**
         * 所在部门
         */
        TextView department;

        /**
         * 头标签显示
         */
        TextView tvHeader;
    }
}
