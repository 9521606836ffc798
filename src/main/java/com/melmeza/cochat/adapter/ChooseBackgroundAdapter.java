/*
 * Lists chat backgrounds by drawable name and marks the row at index position as chosen;
 * setPosition moves the mark and redraws every row.
 */
package com.melmeza.cochat.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.melmeza.echat.R;

import java.util.List;

/**
 * Chat background picker: each item is a drawable name; the chosen one shows a tick.
 */
public class ChooseBackgroundAdapter extends BaseAdapter {
    private final Context context;
    private final List<String> icons;
    /**
     * Index of the chosen background; an index outside the list marks no row.
     */
    private int position;

    public ChooseBackgroundAdapter(Context context, List<String> icons, int position) {
        this.context = context;
        this.icons = icons;
        this.position = position;
    }

    public void setPosition(int position) {
        this.position = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return icons.size();
    }

    @Override
    public String getItem(int position) {
        return icons.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_choose_background, null);
        }
        ImageView image = (ImageView) convertView.findViewById(R.id.iv_background);
        ImageView chosen = (ImageView) convertView.findViewById(R.id.iv_background_chosen);
        // The drawable id is looked up by name on every bind; a name with no matching drawable
        // gives id 0.
        image.setImageResource(context.getResources().getIdentifier(getItem(position), "drawable",
                context.getPackageName()));
        // Visibility is set in both cases because convertView may come from a row that showed the
        // tick.
        chosen.setVisibility(position == this.position ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
