/*
 * Lists tag Beans as rows that show the tag name and its reference count, with a "public tag"
 * suffix when IS_PUBLIC is "1". When show is true, each row shows a selection icon that is checked
 * if the row's TAG_ID is in list; otherwise it shows a right-side image instead.
 */
package com.melmeza.cochat.tag.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.echat.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TagAdapter extends BaseAdapter {

    private List<Bean> dataList;
    private Context context;
    /**
     * Switches rows between selection mode (checkbox icon visible) and plain mode (right arrow
     * image visible).
     */
    private boolean show;
    /**
     * TAG_ID values that count as selected; it can be null.
     */
    private List<String> list;

    public TagAdapter(Context context, List<Bean> data, boolean show, List<String> list) {
        this.dataList = data;
        this.context = context;
        this.show = show;
        this.list = list;
    }

    @Override
    public Bean getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a new row on every call and leaves convertView unused, so no view state carries
        // from one row to another.
        View view = LayoutInflater.from(context).inflate(R.layout.row_moments_share_group, null);

        TextView name = (TextView) view.findViewById(R.id.name);
        TextView tag_ref_count = (TextView) view.findViewById(R.id.count);
        ImageView avatar_xuan = (ImageView) view.findViewById(R.id.avatar_xuan);
        ImageView image_right = (ImageView) view.findViewById(R.id.image_right);
        Bean bean = getItem(position);
        String tag_id = bean.getStr("TAG_ID");
        String user_codes = bean.getStr("USER_CODES");
        String tag_name = bean.getStr("TAG_NAME");

        if (show) {
            // With a null list the selection icon stays visible but keeps whatever image the
            // layout gives it.
            if (list != null) {
                // Matching uses String equality on TAG_ID, so a tag is shown as selected exactly
                // when its id appears in list.
                if (list.contains(tag_id)) {
                    avatar_xuan.setImageResource(R.drawable.selected);
                } else {
                    avatar_xuan.setImageResource(R.drawable.normal);
                }
            }
            avatar_xuan.setVisibility(View.VISIBLE);
            image_right.setVisibility(View.INVISIBLE);
        } else {
            avatar_xuan.setVisibility(View.GONE);
            image_right.setVisibility(View.VISIBLE);
        }
        List<String> arr = new ArrayList<>();
        Collections.addAll(arr, user_codes.split(","));
        name.setText(tag_name);
        // For example, TAG_REF_COUNT "5" gives "(5)" on a private tag, while a public tag also
        // gets the public-tag suffix.
        if (bean.getStr("IS_PUBLIC").equals("1")) {
            tag_ref_count.setText("(" + bean.getStr("TAG_REF_COUNT") + ")" + "(公共标签)");
        } else {
            tag_ref_count.setText("(" + bean.getStr("TAG_REF_COUNT") + ")");
        }

        return view;
    }

}
