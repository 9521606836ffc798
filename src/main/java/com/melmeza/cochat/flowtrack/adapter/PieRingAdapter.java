/*
 * Lists the workflow nodes under the ring chart, one FlowTrackBean per row in
 * item_pie_ring_detail. Each row shows its number, node name and done time. A 未完成 (not done) or
 * 已完成 (done) group header from the YES_NO flag appears only where that flag differs from the
 * previous row's. Views are recycled through a ViewHolder kept in each row view's tag.
 */
package com.melmeza.cochat.flowtrack.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melmeza.base.adapter.BaseArrayAdapter;
import com.melmeza.echat.R;
import com.melmeza.function.flowtrack.bean.FlowTrackBean;
import com.melmeza.function.flowtrack.service.FlowTrackMgr;

import java.util.List;

/**
 * 饼环图的表格的adapter
 */
public class PieRingAdapter extends BaseArrayAdapter {

    public PieRingAdapter(Activity activity, List<FlowTrackBean> dataList) {
        super(activity, 1, dataList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Child lookups happen once per inflated view; recycled views reuse the holder from their
        // tag.
        if (convertView == null) {
            convertView = View.inflate(activity, R.layout.item_pie_ring_detail, null);
            holder = new ViewHolder();
            holder.tv_type = (TextView) convertView.findViewById(R.id.tv_type);
            holder.tv_done_num = (TextView) convertView.findViewById(R.id.tv_done_num);
            holder.tv_done_time = (TextView) convertView.findViewById(R.id.tv_done_time);
            holder.tv_done_type = (TextView) convertView.findViewById(R.id.tv_done_type);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        FlowTrackBean ftBean = (FlowTrackBean) getItem(position);
        holder.tv_done_num.setText(FlowTrackMgr.doNum(ftBean.getCodeNum()));
        holder.tv_done_type.setText(ftBean.getNodeName());
        holder.tv_done_time.setText(FlowTrackMgr.dealWithPicTime(ftBean.getDoneTime()));
        holder.tv_type.setText(doType(ftBean.getYesNo()));

        // Shows the header only at the start of a run of rows with the same flag. For flags 1, 1,
        // 0, the header appears on rows 0 and 2 and is hidden on row 1. Both states are set
        // explicitly because a recycled view keeps its old visibility.
        if (position > 0) {
            FlowTrackBean preBean = (FlowTrackBean) getItem(position - 1);
            if (preBean.getYesNo().equals(ftBean.getYesNo())) {
                holder.tv_type.setVisibility(View.GONE);
            } else {
                holder.tv_type.setVisibility(View.VISIBLE);
            }
        } else {
            holder.tv_type.setVisibility(View.VISIBLE);
        }
        // Nodes whose doneType is "0" have no done time, so that field is hidden; it is shown
        // again for other values because views are recycled.
        if (ftBean.getDoneType().equals("0")) {
            holder.tv_done_time.setVisibility(View.GONE);
        } else {
            holder.tv_done_time.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    class ViewHolder {
        TextView tv_type;//已完成，未完成
        TextView tv_done_num;
        TextView tv_done_type;
        TextView tv_done_time;
    }

    /**
     * Maps "0" to 未完成 (not done) and any other value to 已完成 (done); a null flag makes equals
     * throw.
     */
    private String doType(String doneType) {
        String str;
        if (doneType.equals("0")) {
            str = "未完成";
        } else {
            str = "已完成";
        }
        return str;
    }
}
