/*
 * Shows a list of filter menu items and marks one as selected with a visible image and red text.
 * Other items show normal-colored text with the image hidden. The selection is an index into the
 * list that callers can set, read, or turn into the selected item's code.
 */
package com.melmeza.cochat.flow.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.base.adapter.BaseArrayAdapter;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.List;

public class TodoFilterTypeAdapter extends BaseArrayAdapter<CommonMenuItem> {
    private int selectPosition;


    /**
     * Invalidating the data set redraws every row, so the old selection loses its mark and the new
     * one gains it.
     */
    public void setSelectPosition(int selectPosition) {
        this.selectPosition = selectPosition;
        this.notifyDataSetInvalidated();
    }

    public int getSelectPosition() {
        return selectPosition;
    }

    public String getSelectCode(){
        return getItem(selectPosition).getCode();
    }

    public TodoFilterTypeAdapter(BaseActivity activity, List<CommonMenuItem> list,int selectPosition) {
        super(activity, -1,list);
        this.selectPosition = selectPosition;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder = null;
        if (convertView != null) {
            holder = (Holder) convertView.getTag();
        }
        if (holder == null) {
            convertView = View.inflate(activity, R.layout.todo_type_item, null);
            holder = new Holder();
            convertView.setTag(holder);
            holder.text = (TextView) convertView.findViewById(com.melmeza.R.id.text);
            holder.img = (ImageView) convertView.findViewById(R.id.img);
        }

        CommonMenuItem item = getItem(position);
        holder.text.setText(item.getName());

        // Both branches set visibility and color, because a recycled row may still show the
        // previous selection's mark.
        if (position == selectPosition) {
            holder.img.setVisibility(View.VISIBLE);
            holder.text.setTextColor(activity.getResources().getColor(R.color.app_color_red));
        } else {
            holder.img.setVisibility(View.GONE);
            holder.text.setTextColor(activity.getResources().getColor(R.color.normal_color));
        }
        return convertView;
    }

    private static class Holder {
        TextView text;
        ImageView img;
    }

}
