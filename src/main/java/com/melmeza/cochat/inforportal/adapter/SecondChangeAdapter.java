/*
 * Lists GatewayBean portals for selection. Two beans with the special ids "TOP" and "MIDDLE" act
 * as header rows with fixed section titles. Ordinary rows show the portal name and department
 * name, plus a tick when the portal id equals the value stored under NEWS_CHANGE_ID in
 * KeyValueMgr. That value is read again for every row bound.
 */
package com.melmeza.cochat.inforportal.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.base.adapter.BaseArrayAdapter;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.echat.R;
import com.melmeza.function.news.bean.GatewayBean;

import java.util.List;

public class SecondChangeAdapter extends BaseArrayAdapter<GatewayBean> {
    private List<GatewayBean> userList;
    private Activity context;
    private int res;

    public SecondChangeAdapter(Activity activity, int resource, List<GatewayBean> userList) {
        super(activity, resource, userList);

        this.res = resource;
        this.userList = userList;
        this.context = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // Views are recycled across header and portal rows; this works because every branch below
        // sets the visibility of the header, body, department line and tick.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.choose_gateway_item, null);
            viewHolder = new ViewHolder();
            viewHolder.tv_company = (TextView) convertView.findViewById(R.id.company_position_item);
            viewHolder.iv_selected = (ImageView) convertView.findViewById(R.id.iv_selected);
            viewHolder.ll_whole = (LinearLayout) convertView.findViewById(R.id.ll_whole);
            viewHolder.ll_belongTo = (LinearLayout) convertView.findViewById(R.id.ll_belongTo);
            viewHolder.company_position_item_belong = (TextView) convertView.findViewById(R.id.company_position_item_belong);
            viewHolder.com_header = (LinearLayout) convertView.findViewById(R.id.com_header);
            viewHolder.tv_header_name = (TextView) convertView.findViewById(R.id.company_name12);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        GatewayBean bean = getItem(position);
        String id=bean.getId();
        // A switch on a String needs a non-null id; a bean with a null id throws here.
        switch (id) {
            case "TOP":
                viewHolder.com_header.setVisibility(View.VISIBLE);
                viewHolder.ll_whole.setVisibility(View.GONE);
                viewHolder.ll_belongTo.setVisibility(View.GONE);
                viewHolder.iv_selected.setVisibility(View.GONE);
                // Header rows leave the name and department text untouched, since those views are
                // hidden.
                viewHolder.tv_header_name.setText("常用信息门户");
                break;
            case "MIDDLE":
                viewHolder.com_header.setVisibility(View.VISIBLE);
                viewHolder.ll_whole.setVisibility(View.GONE);
                viewHolder.ll_belongTo.setVisibility(View.GONE);
                viewHolder.iv_selected.setVisibility(View.GONE);
                viewHolder.tv_header_name.setText("其他信息门户");
                break;
            default:
                viewHolder.com_header.setVisibility(View.GONE);
                viewHolder.ll_whole.setVisibility(View.VISIBLE);
                viewHolder.ll_belongTo.setVisibility(View.VISIBLE);
                viewHolder.tv_company.setText(bean.getName());
                // Read per row, so a change saved under this key shows on the next refresh without
                // rebuilding the adapter; a null value leaves every tick hidden.
                String id2 = KeyValueMgr.getValue("NEWS_CHANGE_ID");
                if (id2 != null && id2.equals(bean.getPortalId())) {
                    viewHolder.iv_selected.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.iv_selected.setVisibility(View.GONE);
                }
                viewHolder.company_position_item_belong.setText(bean.getDeptName());
                break;
        }

        return convertView;
    }
//预先定义的Holder对象

    private static class ViewHolder {
        TextView tv_company;
        LinearLayout ll_whole;
        ImageView iv_selected;
        TextView company_position_item_belong;
        LinearLayout ll_belongTo;
        LinearLayout com_header;
        TextView tv_header_name;

    }
}
