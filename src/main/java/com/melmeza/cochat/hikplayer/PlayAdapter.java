/*
 * Binds one camera group per list item and builds that group's camera rows as plain TextViews at
 * bind time. A row's color marks the camera whose isClick flag is set, and a tap passes that
 * camera's id to the hosting PlayActivity.
 */
package com.melmeza.cochat.hikplayer;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.melmeza.base.bean.Bean;
import com.melmeza.echat.R;

/**
 * The camera groups of the player: each group's name and its cameras; the chosen one ("isClick") is marked, and a
 * tap on another camera plays it.
 */
public class PlayAdapter extends BaseQuickAdapter<Bean, BaseViewHolder> {

    public PlayAdapter(int layoutResId) {
        super(layoutResId);
    }

    @Override
    protected void convert(BaseViewHolder helper, Bean group) {
        helper.setText(R.id.item_play_group, group.getStr("name"));
        LinearLayout cameras = helper.getView(R.id.item_play_cameras);
        // Recycled item views still hold the previous group's rows, so they are cleared before
        // rebuilding.
        cameras.removeAllViews();
        for (Object o : group.getList("cameras")) {
            final Bean camera = (Bean) o;
            TextView row = new TextView(mContext);
            row.setPadding(32, 16, 16, 16);
            row.setText(camera.getStr("name"));
            row.setTextColor(camera.getBoolean("isClick") ? Color.parseColor("#1E88E5") : Color.parseColor("#333333"));
            // The click casts the context to PlayActivity, so this adapter works only inside that
            // activity.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((PlayActivity) mContext).changeSelect(camera.getStr("id"));
                }
            });
            cameras.addView(row);
        }
    }
}
