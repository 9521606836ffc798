/*
 * Shows each saved opinion Bean as one text row, reading its MIND_CONTENT string.
 */
package com.melmeza.cochat.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.echat.R;

import java.util.List;

/**
 * Saved common opinions (MIND_CONTENT), one per row.
 */
public class CommonAdviceAdapter extends BaseAdapter {
    private final Activity activity;
    /**
     * Kept as given rather than copied, so changes the caller makes show after
     * notifyDataSetChanged.
     */
    private final List<Bean> list;

    public CommonAdviceAdapter(Activity activity, List<Bean> list) {
        this.activity = activity;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Bean getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when there is none to reuse; the text is set on every bind so a
        // reused row never keeps old content.
        if (convertView == null) {
            convertView = View.inflate(activity, R.layout.item_common_advice, null);
        }
        ((TextView) convertView.findViewById(R.id.tv_common_advice)).setText(getItem(position).getStr("MIND_CONTENT"));
        return convertView;
    }
}
