package com.melmeza.cochat.hikplayer;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.melmeza.base.bean.Bean;
import com.melmeza.echat.R;

import java.util.List;

/** The surveillance player's camera groups: a group's name and its cameras; tapping a camera plays it. */
public class PlayAdapter extends BaseQuickAdapter<Bean, BaseViewHolder> {

    public PlayAdapter(int layoutResId) {
        super(layoutResId);
    }

    @Override
    protected void convert(BaseViewHolder helper, Bean group) {
        helper.setText(R.id.item_play_group, group.getStr("name"));
        LinearLayout cameras = helper.getView(R.id.item_play_cameras);
        cameras.removeAllViews();
        List<Bean> list = group.getList("cameras");
        for (final Bean camera : list) {
            TextView tv = new TextView(mContext);
            tv.setText(camera.getStr("name"));
            tv.setPadding(30, 20, 30, 20);
            tv.setTextColor(camera.getBoolean("isClick") ? Color.parseColor("#4b7afd") : Color.BLACK);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((PlayActivity) mContext).changeSelect(camera.getStr("id"));
                }
            });
            cameras.addView(tv);
        }
    }
}
