/*
 * Binds each suggestion Bean's "searchContent" string to a row's TextView, reusing a recycled row
 * when the list passes one.
 */
package com.melmeza.cochat.souyisou.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melmeza.base.adapter.BaseArrayAdapter;
import com.melmeza.base.bean.Bean;
import com.melmeza.echat.R;

import java.util.List;

/**
 * Lists the server's suggested search words for the typed text, one searchContent a row.
 */
public class RecommendAdapter extends BaseArrayAdapter<Bean> {

    public RecommendAdapter(Activity activity, List<Bean> data) {
        super(activity, 1, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when none is recycled; the TextView is looked up on every call
        // because no holder is kept.
        if (convertView == null) {
            convertView = View.inflate(activity, R.layout.search_recommend_item, null);
        }
        TextView tvContent = (TextView) convertView.findViewById(R.id.tv_recommend_content);
        tvContent.setText(getItem(position).getStr("searchContent"));
        return convertView;
    }
}
