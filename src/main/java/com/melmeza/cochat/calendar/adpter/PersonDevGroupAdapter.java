/*
 * Supplies a list widget with one row per Bean in the given list, each row showing only that
 * bean's "TAG_NAME" string in a TextView. The list is kept by reference, so the count and items
 * follow whatever the caller's list holds when the widget asks.
 */
package com.melmeza.cochat.calendar.adpter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.echat.R;

import java.util.List;

public class PersonDevGroupAdapter extends BaseAdapter {
    private Activity mActivity;

    private List<Bean> tagList;

    public PersonDevGroupAdapter(Activity mActivity, List<Bean> tagList) {
        this.mActivity = mActivity;
        this.tagList = tagList;
    }

    @Override
    public int getCount() {
        return tagList.size();
    }

    @Override
    public Bean getItem(int position) {
        return tagList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a fresh item_person_group row and does not use convertView.
        View view = View.inflate(mActivity, R.layout.item_person_group, null);
        TextView tvPersonGroup = (TextView) view.findViewById(R.id.tv_person_group);
        String item = getItem(position).getStr("TAG_NAME");
        tvPersonGroup.setText(item);

        return view;
    }

}
