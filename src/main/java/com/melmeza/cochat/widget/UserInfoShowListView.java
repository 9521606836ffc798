/*
 * Shows a horizontal row of users, each as a round avatar with the user's name below it. setData
 * stores the list and builds a new adapter over that same list. A caller can then change the list
 * and call notifyDataSetChanged to redraw. notifyDataSetChanged needs setData to have been called
 * first, because the adapter is created there. The list must not be null, since getCount reads its
 * size.
 */
package com.melmeza.cochat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melmeza.base.BuildConfig;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.echat.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.List;

public class UserInfoShowListView extends HorizontalListView {
    private List<SimpleUser> data;
    private CircleImageNameInfoAdapter circleImageNameInfoAdapter;

    /**
     * id builds the avatar URL and name is both displayed and passed to the fallback avatar
     * options.
     */
    public static class SimpleUser {
        public String id;
        public String name;
    }

    public UserInfoShowListView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public void setData(List<SimpleUser> data) {
        this.data = data;
        initView();
    }

    private void initView() {
        circleImageNameInfoAdapter = new CircleImageNameInfoAdapter(getContext(), data);
        setAdapter(circleImageNameInfoAdapter);
    }

    /**
     * Calling this before setData fails, because circleImageNameInfoAdapter is still null.
     */
    public void notifyDataSetChanged(){
        circleImageNameInfoAdapter.notifyDataSetChanged();
    }

    private class CircleImageNameInfoAdapter extends BaseAdapter {
        private final List<SimpleUser> personData;
        private Context activity;

        public CircleImageNameInfoAdapter(Context activity,
                                          List<SimpleUser> personData) {
            this.activity = activity;
            this.personData = personData;
        }

        @Override
        public int getCount() {
            return personData.size();
        }

        @Override
        public Object getItem(int position) {
            return personData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id, so ids are not stable when the list is reordered.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SimpleUser simpleUser = (SimpleUser) getItem(position);
            PersonHolder personHolder = null;
            // A recycled row keeps its PersonHolder as its tag, so findViewById runs only when a
            // row is first inflated.
            if (convertView == null) {
                convertView = View.inflate(activity, R.layout.item_person, null);
                personHolder = new PersonHolder();
                personHolder.civ_icon = (CircleImageView) convertView
                        .findViewById(R.id.civ_icon);
                personHolder.tv_name = (TextView) convertView
                        .findViewById(R.id.tv_name);
                convertView.setTag(personHolder);
            } else {
                personHolder = (PersonHolder) convertView.getTag();
            }
            String uri = ImagebaseUtils.getUserIconUrl(simpleUser.id);
            File file = ImageLoaderService.getInstance().findInCache(uri,
                    ImageLoaderParam.getIconImageParam());
            // When the avatar is already in the loader cache, it is shown with the plain icon
            // parameters.
            if (file != null) {
                ImageLoaderService.getInstance().displayImage(uri,
                        personHolder.civ_icon, ImageLoaderParam.getIconImageParam());
            } else {
                // Without a cached file, the load also gets options built from the user's name,
                // the target view and the count in BuildConfig.userImageOptionsShowtextNum.
                ImageLoaderService
                        .getInstance()
                        .displayImage(
                                uri,
                                personHolder.civ_icon,
                                ImagebaseUtils
                                        .getUserImageOptions(
                                                simpleUser.name,
                                                personHolder.civ_icon,
                                                BuildConfig.userImageOptionsShowtextNum.intValue()),
                                ImageLoaderParam.getIconImageParam());
            }
            personHolder.tv_name.setText(simpleUser.name);
            return convertView;
        }

        private class PersonHolder {
            CircleImageView civ_icon;
            TextView tv_name;
        }
    }
}
