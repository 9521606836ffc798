/*
 * Shows each person Bean as a row in the layout passed in, with the avatar loaded from USER_CODE
 * and the name from USER_NAME.
 */
package com.melmeza.cochat.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.base.BuildConfig;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.echat.R;

import java.util.List;

/**
 * People who have (or have not) read a message: avatar and name of each USER_CODE / USER_NAME.
 */
public class MsgPeopleAdapter extends ArrayAdapter<Bean> {
    /**
     * Kept because getView inflates this same layout itself; the layout must contain
     * msg_people_avatar and msg_people_name.
     */
    private final int resource;

    public MsgPeopleAdapter(Activity context, int resource, List<Bean> objects) {
        super(context, resource, objects);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(getContext(), resource, null);
        }
        Bean bean = getItem(position);
        ImageView avatar = (ImageView) convertView.findViewById(R.id.msg_people_avatar);
        TextView name = (TextView) convertView.findViewById(R.id.msg_people_name);
        name.setText(bean.getStr("USER_NAME"));
        // The avatar URL comes from the code, while the image options are built from the name.
        ImageLoaderService.getInstance().displayImage(ImagebaseUtils.getUserIconUrl(bean.getStr("USER_CODE")), avatar,
                ImagebaseUtils.getUserImageOptions(bean.getStr("USER_NAME"), avatar, BuildConfig.userImageOptionsShowtextNum),
                ImageLoaderParam.getIconImageParam());
        return convertView;
    }
}
