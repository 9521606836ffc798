/*
 * Shows CommonBean items one per row in the gateway_item layout, binding the portal name from
 * getPortalName.
 */
package com.melmeza.cochat.inforportal.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.base.adapter.BaseArrayAdapter;
import com.melmeza.echat.R;
import com.melmeza.function.news.bean.CommonBean;

import java.util.List;

public class CommonAdapter extends BaseArrayAdapter<CommonBean> {
    private List<CommonBean> userList;
    private Activity context;
    private int res;

    public CommonAdapter(Activity activity, int resource, List<CommonBean> userList) {
        super(activity, resource, userList);
        this.res = resource;
        this.userList = userList;
        this.context = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (true) {
            convertView = View.inflate(context, R.layout.gateway_item, null);
            viewHolder = new ViewHolder();
            viewHolder.tv_company = (TextView) convertView.findViewById(R.id.company_position_item);
            viewHolder.ll_next = (LinearLayout) convertView.findViewById(R.id.ll_next);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        CommonBean commonBean = getItem(position);
        // Only the name is bound; the ll_next view found above keeps whatever state the layout
        // gives it.
        viewHolder.tv_company.setText(commonBean.getPortalName());
        return convertView;
    }

    /**
     * Holds the two views looked up from gateway_item and is stored as the row's default tag.
     */
    private static class ViewHolder {
        TextView tv_company;
        LinearLayout ll_next;
    }
}
