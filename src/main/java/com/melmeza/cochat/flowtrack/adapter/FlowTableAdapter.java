/*
 * Builds one table row per FlowTrackBean in the item_flow_table layout, with a "done" half for the
 * node handler and a "send" half for the submitter. The done half shows the row number from
 * FlowTrackMgr.doNum applied to the bean's code number, the node name, a formatted done time, and
 * the handler's details and avatar. The send half shows the send time, the submitter's details and
 * avatar, and the time limit. Both avatars get click handlers that open UserDetailActivity for
 * their own user code. Views are recycled through a ViewHolder kept in each row view's tag.
 */
package com.melmeza.cochat.flowtrack.adapter;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.base.BuildConfig;
import com.melmeza.base.adapter.BaseArrayAdapter;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.cochat.flowtrack.activity.FlowTrackMainActivity;
import com.melmeza.cochat.ui.activity.UserDetailActivity;
import com.melmeza.echat.R;
import com.melmeza.function.flowtrack.bean.FlowTrackBean;
import com.melmeza.function.flowtrack.service.FlowTrackMgr;

import java.util.List;

/**
 * 流程页面表格形式的adapter
 */
public class FlowTableAdapter extends BaseArrayAdapter {

    /**
     * Used only to inflate rows; clickAvatar starts screens through the activity kept by the base
     * adapter.
     */
    private FlowTrackMainActivity ftActivity;

    public FlowTableAdapter(FlowTrackMainActivity activity, int resource, List<FlowTrackBean> dataList) {
        super(activity, resource, dataList);
        this.ftActivity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Looks up all child views once per inflated row; recycled rows take them from the tag.
        if (convertView == null) {
            convertView = View.inflate(ftActivity, R.layout.item_flow_table, null);
            holder = new ViewHolder();
            holder.tv_done_num = (TextView) convertView.findViewById(R.id.tv_done_num);
            holder.tv_done_type = (TextView) convertView.findViewById(R.id.tv_done_type);
            holder.tv_done_time = (TextView) convertView.findViewById(R.id.tv_done_time);
            holder.iv_done_avater = (ImageView) convertView.findViewById(R.id.iv_done_avater);
            holder.tv_done_name = (TextView) convertView.findViewById(R.id.tv_done_name);
            holder.tv_done_position = (TextView) convertView.findViewById(R.id.tv_done_position);
            holder.tv_done_part = (TextView) convertView.findViewById(R.id.tv_done_part);
            holder.tv_send_type = (TextView) convertView.findViewById(R.id.tv_send_type);
            holder.tv_send_time = (TextView) convertView.findViewById(R.id.tv_send_time);
            holder.iv_send_avatar = (ImageView) convertView.findViewById(R.id.iv_send_avatar);
            holder.tv_send_name = (TextView) convertView.findViewById(R.id.tv_send_name);
            holder.tv_send_position = (TextView) convertView.findViewById(R.id.tv_send_position);
            holder.tv_send_part = (TextView) convertView.findViewById(R.id.tv_send_part);
            holder.tv_send_duration = (TextView) convertView.findViewById(R.id.tv_send_duration);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        FlowTrackBean ftBean = (FlowTrackBean) getItem(position);
        // The row number comes from the bean's code number (CODE_NUM), formatted by
        // FlowTrackMgr.doNum.
        holder.tv_done_num.setText(FlowTrackMgr.doNum(ftBean.getCodeNum()));
        holder.tv_done_type.setText(ftBean.getNodeName());
        // Done and send times both use the table time format, whereas the picture layout uses
        // dealWithPicTime.
        holder.tv_done_time.setText(FlowTrackMgr.dealWithTableTime(ftBean.getDoneTime()));
        holder.tv_done_name.setText(ftBean.getDoneUserName());
        holder.tv_done_position.setText(ftBean.getDoneUserPost());
        holder.tv_done_part.setText(ftBean.getDoneDeptName());
        // The handler's avatar is keyed by the handler's user code and labelled with the handler's
        // name.
        String uri = ImagebaseUtils.getUserIconUrl(ftBean.getDoneUserCode());
        ImageLoaderService.getInstance().displayImage(uri, holder.iv_done_avater,
                //头像
                ImagebaseUtils.getUserImageOptions(ftBean.getDoneUserName(), holder.iv_done_avater, BuildConfig.userImageOptionsShowtextNum),
                ImageLoaderParam.getIconImageParam());
        // Each bind replaces the listener so that a recycled row opens the right handler.
        clickAvatar(holder.iv_done_avater, ftBean.getDoneUserCode());
        //用于存放提交人信息
        holder.tv_send_time.setText(FlowTrackMgr.dealWithTableTime(ftBean.getSendTime()));
        holder.tv_send_name.setText(ftBean.getSendUserName());
        holder.tv_send_position.setText(ftBean.getSendUserPost());
        holder.tv_send_part.setText(ftBean.getSendDeptName());
        // The label reads "time limit (minutes):" and is followed by the bean's duration value
        // without conversion.
        holder.tv_send_duration.setText("限时（分钟):" + ftBean.getDuration());
        // The submitter's avatar is loaded the same way but keyed by the sender's code and name.
        String uri2 = ImagebaseUtils.getUserIconUrl(ftBean.getSendUserCode());
        ImageLoaderService.getInstance().displayImage(uri2, holder.iv_send_avatar,
                //头像
                ImagebaseUtils.getUserImageOptions(ftBean.getSendUserName(), holder.iv_send_avatar, BuildConfig.userImageOptionsShowtextNum),
                ImageLoaderParam.getIconImageParam());
        // Each avatar gets its own listener, so tapping the submitter's avatar opens the
        // submitter, not the handler.
        clickAvatar(holder.iv_send_avatar, ftBean.getSendUserCode());
        return convertView;
    }

    /**
     * Opens UserDetailActivity for the given code, passed as the "userId" extra.
     */
    private void clickAvatar(ImageView avatar, String userCode) {
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, UserDetailActivity.class);
                intent.putExtra("userId", userCode);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * Holds both halves of a row and is stored in the row view's tag.
     */
    private class ViewHolder {
        TextView tv_done_num;
        TextView tv_done_type;
        TextView tv_done_time;
        ImageView iv_done_avater;
        TextView tv_done_name;
        TextView tv_done_position;
        TextView tv_done_part;
        TextView tv_send_type;
        TextView tv_send_time;
        ImageView iv_send_avatar;
        TextView tv_send_name;
        TextView tv_send_position;
        TextView tv_send_part;
        TextView tv_send_duration;
    }
}
