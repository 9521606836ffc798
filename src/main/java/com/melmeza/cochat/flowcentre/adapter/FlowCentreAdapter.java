/*
 * Fills item_flow_category rows with a FlowCentreCategoryBean's menu title and count. It uses
 * BaseArrayAdapter's inflater and resource, and keeps a ViewHolder in each row's tag so recycled
 * rows skip the view lookups.
 */
package com.melmeza.cochat.flowcentre.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melmeza.base.adapter.BaseArrayAdapter;
import com.melmeza.echat.R;
import com.melmeza.function.flowcentre.bean.FlowCentreCategoryBean;

import java.util.List;

/**
 * Adapter for the flow categories (FlowCentreCategoryBean): title and number of flows of each.
 */
public class FlowCentreAdapter extends BaseArrayAdapter<FlowCentreCategoryBean> {

    public FlowCentreAdapter(Activity activity, List<FlowCentreCategoryBean> dataList) {
        // The layout is fixed here rather than passed in by the caller.
        super(activity, R.layout.item_flow_category, dataList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated with attach false, so the row gets the list's layout parameters without
            // being added to it.
            convertView = mInflater.inflate(mResource, parent, false);
            holder = new ViewHolder();
            holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
            holder.tv_count = (TextView) convertView.findViewById(R.id.tv_count);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        FlowCentreCategoryBean categoryBean = getItem(position);
        holder.tv_title.setText(categoryBean.getMenuTitle());
        // The count is set on every bind, so a recycled row never keeps another category's number.
        holder.tv_count.setText(categoryBean.getMenuCount());
        return convertView;
    }

    /**
     * The holder is an inner class, so each holder keeps a reference to its adapter.
     */
    class ViewHolder {
        TextView tv_title;
        TextView tv_count;
    }
}
