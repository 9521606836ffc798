/*
 * Fills a list row with a category Bean's name and description, read under the EMAppCategory keys.
 * The row is inflated from the resource given to the constructor, and a recycled row is filled
 * again in place.
 */
package com.melmeza.cochat.app.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melmeza.base.adapter.BaseArrayAdapter;
import com.melmeza.base.bean.Bean;
import com.melmeza.echat.R;
import com.melmeza.function.app.service.EMAppCategory;

import java.util.List;

/**
 * Lists the app categories: name and description of each.
 */
public class AppForSubCategoryAdapter extends BaseArrayAdapter<Bean> {

    public AppForSubCategoryAdapter(Activity activity, int resource, List<Bean> objects) {
        super(activity, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflating with a null parent means the row's root layout parameters come from the
            // list, not from the XML.
            convertView = View.inflate(activity, mResource, null);
        }
        // There is no view holder, so both text views are looked up again on every bind.
        Bean category = getItem(position);
        ((TextView) convertView.findViewById(R.id.name)).setText(category.getStr(EMAppCategory.CATEGORY_NAME));
        ((TextView) convertView.findViewById(R.id.describe)).setText(category.getStr(EMAppCategory.DESCRIBE));
        return convertView;
    }
}
