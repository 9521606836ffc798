/*
 * Builds one node row per FlowTrackBean in the item_flow_pic layout. Each row shows the node name,
 * a formatted done time, the handler's name, post and department, a done or not-done icon, the
 * handler's avatar through ImageLoaderService, and the remark text. Each bind attaches a click
 * handler to the avatar that opens UserDetailActivity for that handler's user code. Recycled row
 * views keep their ViewHolder in the view tag, so the child lookups happen only once per inflated
 * view.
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

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/**
 * 图形图出来的适配器
 */
public class FlowPicAdapter extends BaseArrayAdapter {

    /**
     * Used only to inflate rows; the avatar click handler starts activities through the activity
     * kept by the base adapter.
     */
    private FlowTrackMainActivity ftActivity;

    public FlowPicAdapter(FlowTrackMainActivity activity, int resource, List<FlowTrackBean> dataList) {
        super(activity, resource, dataList);
        this.ftActivity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A fresh view is inflated and its children are cached in a holder only when there is
        // nothing to recycle; a recycled view brings its holder back from the tag.
        if (convertView == null) {
            convertView = View.inflate(ftActivity, R.layout.item_flow_pic, null);
            holder = new ViewHolder();
            holder.civ_view = (CircleImageView) convertView.findViewById(R.id.civ_view);
            holder.tv_node_name = (TextView) convertView.findViewById(R.id.tv_node_name);
            holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.iv_avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tv_position = (TextView) convertView.findViewById(R.id.tv_position);
            holder.tv_part = (TextView) convertView.findViewById(R.id.tv_part);
            holder.tv_remind = (TextView) convertView.findViewById(R.id.tv_remind);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        FlowTrackBean ftBean = (FlowTrackBean) getItem(position);
        holder.tv_node_name.setText(ftBean.getNodeName());
        holder.tv_time.setText(FlowTrackMgr.dealWithPicTime(ftBean.getDoneTime()));
        holder.tv_name.setText(ftBean.getDoneUserName());
        holder.tv_position.setText(ftBean.getDoneUserPost());
        holder.tv_part.setText(ftBean.getDoneDeptName());
        // Only doneType "0" shows the undo icon; any other value counts as finished.
        if (ftBean.getDoneType().equals("0")) {
            holder.civ_view.setImageResource(R.drawable.flow_undo);
        } else {
            holder.civ_view.setImageResource(R.drawable.flow_finish);
        }
        // The avatar URL is derived from the handler's user code, and the handler's name is also
        // passed to the image options.
        String uri = ImagebaseUtils.getUserIconUrl(ftBean.getDoneUserCode());
        ImageLoaderService.getInstance().displayImage(uri, holder.iv_avatar,
                //头像
                ImagebaseUtils.getUserImageOptions(ftBean.getDoneUserName(), holder.iv_avatar, BuildConfig.userImageOptionsShowtextNum),
                ImageLoaderParam.getIconImageParam());
        holder.tv_remind.setText(ftBean.getMindContent());
        // The listener is replaced on every bind; otherwise a recycled view would still open the
        // user from the row it showed before.
        clickAvatar(holder.iv_avatar, ftBean.getDoneUserCode());
        return convertView;
    }

    /**
     * Opens the user detail screen, passing the given code as the "userId" extra.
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
     * Caches the row's child views and is stored in the row view's tag.
     */
    private class ViewHolder {
        CircleImageView civ_view;
        TextView tv_node_name;
        TextView tv_time;
        ImageView iv_avatar;
        TextView tv_name;
        TextView tv_position;
        TextView tv_part;
        TextView tv_remind;
    }
}
