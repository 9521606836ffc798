/*
 * Lists OrgBean items by name. Rows whose sub-count is above zero show a next control, and that
 * control hands the bean and its position to the listener set through setOnNextListner.
 */
package com.melmeza.cochat.inforportal.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.base.adapter.BaseArrayAdapter;
import com.melmeza.base.bean.Bean;
import com.melmeza.echat.R;
import com.melmeza.function.news.bean.OrgBean;

import java.util.List;

public class OrgAdapter extends BaseArrayAdapter<OrgBean> {
    private List<OrgBean> userList;
    private Activity context;
    private int res;
    private OnNextItem nextListener;

    /**
     * Must be set before a next control is tapped, because the click calls this listener without a
     * null check.
     */
    public void setOnNextListner(OnNextItem listner) {
        this.nextListener =listner;
    }

    public OrgAdapter(Activity activity, int resource, List<OrgBean> userList) {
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
        final OrgBean orgBean = getItem(position);
        // getSubCount must hold a decimal integer; null or other text makes parseInt throw while
        // the row is bound.
        int count = Integer.parseInt(orgBean.getSubCount());
        // A count of zero or less hides the control, so only rows with sub-entries offer it.
        if (count > 0) {
            viewHolder.ll_next.setVisibility(View.VISIBLE);
            viewHolder.ll_next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nextListener.OnNext(orgBean,position);
                }
            });
        } else {
            viewHolder.ll_next.setVisibility(View.GONE);
        }
        viewHolder.tv_company.setText(orgBean.getName());
        return convertView;
    }

    private static class ViewHolder {
        TextView tv_company;
        LinearLayout ll_next;
    }

    /**
     * Callback for the next control; the OrgBean is passed through as a Bean, together with the
     * position it was bound at.
     */
    public interface OnNextItem{
        void OnNext(Bean data,int position);
    }
}
