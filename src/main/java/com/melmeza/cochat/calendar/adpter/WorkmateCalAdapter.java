/*
 * Lists the colleagues in a calendar Bean list, showing each one's name from FROM_PERSON__NAME and
 * an avatar loaded from FROM_PERSON. Rows are recycled through a ViewHolder kept in the row's tag,
 * so the views are looked up only once per inflated row.
 */
package com.melmeza.cochat.calendar.adpter;

import android.app.Activity;
import android.view.LayoutInflater;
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
 * Colleagues who made the current user their calendar agent: avatar and name of FROM_PERSON.
 */
public class WorkmateCalAdapter extends ArrayAdapter<Bean> {

    /**
     * The row layout, kept so that getView can inflate it.
     */
    private int resource;
    private LayoutInflater inflater;

    public WorkmateCalAdapter(Activity activity, int resource, List<Bean> objects) {
        super(activity, resource, objects);
        this.resource = resource;
        this.inflater = LayoutInflater.from(activity);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // The parent is passed with attach false so the row takes its layout parameters from
            // the list without being added to it twice.
            convertView = inflater.inflate(resource, parent, false);
            holder = new ViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Bean bean = getItem(position);
        // The name is read once, because it is used both as the row text and to build the avatar
        // options.
        String userName = bean.getStr("FROM_PERSON__NAME");
        holder.name.setText(userName);
        // The avatar URL is derived from the FROM_PERSON value, not from the name.
        String uri = ImagebaseUtils.getUserIconUrl(bean.getStr("FROM_PERSON"));
        // The options are built from the user name, the avatar view and a build-time setting, so
        // they can differ from row to row.
        ImageLoaderService.getInstance().displayImage(uri, holder.avatar,
                ImagebaseUtils.getUserImageOptions(userName, holder.avatar, BuildConfig.userImageOptionsShowtextNum),
                ImageLoaderParam.getIconImageParam());
        return convertView;
    }

    static class ViewHolder {
        ImageView avatar;
        TextView name;
    }
}
