/*
 * Adapts a list of generic Bean items to rows inflated from item_fcdetail, showing each bean's
 * MENU_TITLE and MENU_DESC values in the row's two text views. Rows are recycled: a newly inflated
 * view gets a ViewHolder stored in its tag, and a reused convertView gets its holder back from
 * that tag.
 */
package com.melmeza.cochat.flowcentre.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melmeza.base.adapter.BaseArrayAdapter;
import com.melmeza.base.bean.Bean;
import com.melmeza.echat.R;

import java.util.List;

public class CommonFlowMainAdapter extends BaseArrayAdapter {

    public CommonFlowMainAdapter(Activity activity, List<Bean> dataList) {
        super(activity, 1, dataList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a freshly inflated row looks up its text views, so recycled rows skip findViewById.
        if (convertView == null) {
            convertView = View.inflate(activity, R.layout.item_fcdetail, null);
            holder = new ViewHolder();
            holder.tv_work = (TextView) convertView.findViewById(R.id.tv_work);
            holder.tv_app_form = (TextView) convertView.findViewById(R.id.tv_app_form);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Bean detailBean = (Bean) getItem(position);
        getItem(position);

        holder.tv_work.setText(detailBean.getStr("MENU_TITLE"));

        holder.tv_app_form.setText(detailBean.getStr("MENU_DESC"));

        return convertView;
    }

    class ViewHolder {
        TextView tv_work;
        TextView tv_app_form;
    }
}
