/*
 * Binds contact rows for a calendar people list, each showing an avatar, name, post and department
 * under a group header that appears only where the group changes from the previous row. The public
 * SORT_TAG chooses the grouping: "DEPT_NAME" groups by NAME_PATH, and any other value groups by
 * HEADER. A row whose SORT_TYPE is "CALSORTTYPE" is replaced by one shared toggle view, whose two
 * buttons rewrite SORT_TAG and send message 1 to the Handler given at construction. Recycled rows
 * keep their child views in a ViewHolder stored as the view's tag.
 */
package com.melmeza.cochat.calendar.adpter;

import android.app.Activity;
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

public class CalendarPeopleListAdapter extends CalendarContacAdapter {
    /**
     * Grouping mode, read on every bind and rewritten only by the toggle buttons' click listeners;
     * public so the owner can read or set it.
     */
    public String SORT_TAG="LETTER";
    /**
     * 加载XML实列器
     */
    private final LayoutInflater layoutInflater;
    private final ListView listView;
    /**
     * tab标签布局
     */
    private final View sort;
    /**
     * XML资源
     */
    private final int res;
    /**
     * ViewHolder用来存储组件资源的容器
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

    /**
     * 系统消息
     */
    private final Handler mHandler;
    /**
     * 构造方法
     *
     * @param context  上下文环境
     * @param res      XML组件资源
     * @param chatAllHistory 选择用户集合
     */
    public CalendarPeopleListAdapter(Activity context, int res,
                                     List<Bean> chatAllHistory, ListView listView, Handler mHandler) {
        // The parent receives 1 as its resource id, while getView inflates rows from the res kept
        // here.
        super(context, 1, chatAllHistory, listView, mHandler);
        this.layoutInflater = LayoutInflater.from(context);
        this.listView = listView;
        // Inflated once and shared, so every CALSORTTYPE row returns this same view object rather
        // than a recycled row.
        this.sort = View.inflate(context,R.layout.sort_item_layout,null);
        this.res = res;
        this.mHandler = mHandler;
    }

    /**
     * 1.重写父类方法处理复选框无选中状态
     */
    @Override
    protected void handleListView() {
    }

    /**
     * 此方法准备需要显示在列表中的项目
     *
     * @param position    该项目在列表的位置
     * @param convertView 之前创建的视图
     * @param parent      视图依附在父 ViewGroup 上
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view carries its ViewHolder as its tag; the shared sort view is never tagged
        // here, so when it comes back it falls through to a fresh inflate.
        ViewHolder holder = null;
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        }
        // 数据容器复用获取优化
        if (holder == null) {
            // Inflated with a null parent, so the row is not attached here; the ListView attaches
            // the returned view.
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
            // On reuse, cancels any pending ImageLoader task bound to the selection icon view
            // before the row is rebound.
            ImageLoader.getInstance().cancelDisplayTask(holder.imageView);
        }

        Bean user = getItem(position);

        String userCode = getItem(position).getStr("USER_CODE");
        String header = user.getStr("HEADER");
        String dept = user.getStr("NAME_PATH");
        // Previous item, left null at position 0; its HEADER and NAME_PATH decide whether this row
        // starts a new group.
        Bean user1=null;
        if (position>0){
             user1  = getItem(position - 1);

        }
        // Empty defaults stand in for the missing previous row at position 0.
        String shangHeader="";
        String shangDept = "";
        if (user1!=null){
            shangHeader = user1.getStr("HEADER");
            shangDept = user1.getStr("NAME_PATH");
        }
        // Department mode. Because && binds tighter than ||, the test below reads header==null ||
        // (user1!=null && dept.equals(shangDept)), so past position 0 a null HEADER always hides
        // the tag.
        if (SORT_TAG.equals("DEPT_NAME")) {
            //当current position == 0时 或者 获取当前position对应的data中的首字母不等于前一个首字母，则显示header
            if (position != 0 && (header==null|| (user1!=null)&&dept.equals(shangDept)) ) {
                holder.tvHeader.setVisibility(View.GONE);
            }else{
                // An empty HEADER fails the first test, and "#" makes "#".endsWith(header) true,
                // so such groups get no visible tag; for example HEADER "#" gives GONE.
                if (!"".equals(header) && !"#".endsWith(header)){
                    holder.tvHeader.setVisibility(View.VISIBLE);
                    // Labels the group with NAME_PATH, falling back to HEADER when the path is
                    // empty.
                    holder.tvHeader.setText(StringUtils.isEmpty(dept)?header:dept);
                }else {
                    holder.tvHeader.setVisibility(View.GONE);
                    // Text is still set while hidden, so a recycled row does not keep the previous
                    // item's label.
                    holder.tvHeader.setText(StringUtils.isEmpty(dept)?header:dept);
                }
            }
        }else {
            // Letter mode: a previous HEADER "A" and a current "A" hide the tag, while a current
            // "B" shows "B".
            if (position != 0 && (header==null|| (user1!=null)&& header.equals(shangHeader)) ) {
                holder.tvHeader.setVisibility(View.GONE);
            }else{
                if (!"".equals(header) && !"#".endsWith(header)){
                    holder.tvHeader.setVisibility(View.VISIBLE);
                    // Prefers HEADER, falling back to NAME_PATH.
                    holder.tvHeader.setText(StringUtils.isNotEmpty(header)?header:dept);
                }else {
                    holder.tvHeader.setVisibility(View.GONE);
                    holder.tvHeader.setText(StringUtils.isEmpty(dept)?header:dept);
                }
            }
        }

        // The CALSORTTYPE item is a control row: the header work above went to the holder's row,
        // but the view returned becomes the shared sort view.
        if (user.getStr("SORT_TYPE").equals("CALSORTTYPE")){
            if (sort!=null){
                convertView=sort;
            }
            // Listeners are replaced on every bind, and each one writes this adapter's SORT_TAG.
            TextView button1 = (TextView)convertView.findViewById(R.id.btn_type_friend);
            TextView button2 = (TextView)convertView.findViewById(R.id.btn_type_org);
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignoring taps on an already selected button avoids a duplicate message for
                    // the current mode.
                    if (v.isSelected()){
                        return;
                    }
                    v.setSelected(true);
                    SORT_TAG = "DEPT_NAME";
                    // Message 1 tells the owner's Handler that SORT_TAG changed; this adapter does
                    // not reorder its own items.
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
            // Selection is recomputed from SORT_TAG each time this row is bound, overriding
            // whatever the listeners set.
            if (SORT_TAG.equals("LETTER")){
                button1.setSelected(true);
                button2.setSelected(false);
            }else {
                button1.setSelected(false);
                button2.setSelected(true);
            }
        }else{
            // The avatar URL comes from USER_CODE, and the image options are built from USER_NAME.
            String uri = ImagebaseUtils.getUserIconUrl(userCode);
            ImageLoaderService.getInstance().displayImage(
                    uri,
                    holder.avatar,
                    ImagebaseUtils.getUserImageOptions(user.getStr("USER_NAME"), holder.avatar, BuildConfig.userImageOptionsShowtextNum), ImageLoaderParam.getIconImageParam());

            // 姓名
            holder.avatar.setVisibility(View.VISIBLE);
            holder.name.setText(user.getStr("USER_NAME"));
            holder.name.setVisibility(View.VISIBLE);
            holder.positions.setText(user.getStr("USER_POST"));
            holder.positions.setVisibility(View.VISIBLE);
            // The department line shows only in letter mode, because in department mode the group
            // header already carries NAME_PATH.
            if (SORT_TAG.equals("LETTER")){
                holder.department.setText(user.getStr("NAME_PATH"));
                holder.department.setVisibility(View.VISIBLE);
            }else {
                holder.department.setVisibility(View.GONE);
            }

        }


        // Returns either the holder's row or the shared sort view.
        return convertView;
    }
}
