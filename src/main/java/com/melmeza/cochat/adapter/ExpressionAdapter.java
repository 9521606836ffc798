/*
 * Shows each emoji name in the list as its drawable in a grid cell, inflating row_expression for
 * every new cell.
 */
package com.melmeza.cochat.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.melmeza.echat.R;

import java.util.List;

/**
 * Emoji grid cells: each item is a drawable name, shown as its image.
 */
public class ExpressionAdapter extends ArrayAdapter<String> {

    /**
     * The resource id goes only to ArrayAdapter; getView inflates row_expression itself.
     */
    public ExpressionAdapter(Activity context, int textViewResourceId, List<String> objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.row_expression, null);
        }
        ImageView imageView = (ImageView) convertView.findViewById(R.id.iv_expression);
        // The drawable is resolved by name on every bind; a name with no drawable yields id 0.
        int resId = getContext().getResources().getIdentifier(getItem(position), "drawable",
                getContext().getPackageName());
        imageView.setImageResource(resId);
        return convertView;
    }
}
