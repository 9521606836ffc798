/*
 * Renders each participant Bean of a call as a list row: an avatar loaded from the user id, the
 * name, a status text built from the USER_STATE value, a video icon and a muted-sound marker. The
 * constructor keeps the layout id so getView can inflate it, and the row data comes only from the
 * list handed to ArrayAdapter.
 */
package com.melmeza.cochat.webrtc.adapter;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
import com.melmeza.function.webrtc.manager.StausManager;

import java.util.List;

public class PersionAdapter extends ArrayAdapter {
    /**
     * Layout resource id that is inflated for every row.
     */
    private int res;

    public PersionAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List<Bean> objects) {
        super(context, resource,objects);
        res = resource;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // A new row is inflated on each call and convertView is not reused, so every widget below
        // is set again each time.
        View view = View.inflate(getContext(), res, null);
        ImageView avatar = (ImageView) view.findViewById(R.id.button_avatar);
        // Items are held untyped by the ArrayAdapter, so this cast assumes the list passed to the
        // constructor holds only Bean objects.
        Bean userBean = (Bean) getItem(position);

        ImageLoaderService.getInstance().displayImage(
                ImagebaseUtils.getUserIconUrl(userBean.getStr("USER_ID")),
                avatar,
                ImagebaseUtils.getUserImageOptions(
                        userBean.getStr("USER_NAME"),
                        avatar,
                        BuildConfig.userImageOptionsShowtextNum),
                ImageLoaderParam.getDefaultImageParam());

        TextView buttonName = (TextView) view.findViewById(R.id.buttom_name);
        buttonName.setText(userBean.getStr("USER_NAME"));

        TextView staus = (TextView) view.findViewById(R.id.staus);
        staus.setText(StausManager.getStausMsg(userBean.getInt("USER_STATE")));


        ImageView videoOff = (ImageView) view.findViewById(R.id.isConnect);
        // A USER_STATE equal to 2 shows the started-video icon; any other state shows the
        // video-off icon.
        if (userBean.equals("USER_STATE", 2)) {
            videoOff.setImageResource(R.drawable.video_conf_start);
        } else {
            videoOff.setImageResource(R.drawable.video_conf_member_video_off);
        }

        ImageView soundOff = (ImageView) view.findViewById(R.id.sound_off);
        // The sound-off marker is made INVISIBLE rather than GONE, so the row keeps its layout
        // space either way.
        if (userBean.equals("USER_SPEAKER", 2)) {
            soundOff.setVisibility(View.VISIBLE);
        } else {
            soundOff.setVisibility(View.INVISIBLE);
        }
        return view;
    }
}
