/*
 * Adapts the shared channel grid to the portal by passing its own id and name keys to the base
 * adapter, and saves through ChannelActivity when editing ends.
 */
package com.melmeza.cochat.inforportal.adapter;

import android.app.Activity;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.melmeza.base.bean.Bean;
import com.melmeza.cochat.inforportal.activity.ChannelActivity;
import com.melmeza.cochat.news.adapter.ChannelAdapter;

import java.util.List;

/**
 * The portal's channel grid: channels keyed CHANNEL_ID / CHANNEL_NAME; leaving edit mode saves the
 * chosen channels (ChannelActivity.saveData).
 */
public class ChannelAdapter2 extends ChannelAdapter {

    /**
     * Extends the base listener without adding methods, so portal code can name the listener from
     * this package.
     */
    public interface OnMyChannelItemClickListener extends ChannelAdapter.OnMyChannelItemClickListener {
    }

    public ChannelAdapter2(Activity activity, ItemTouchHelper helper, List<Bean> myChannels, List<Bean> otherChannels,
                           String selectedId) {
        super(activity, helper, myChannels, otherChannels, selectedId, "CHANNEL_ID", "CHANNEL_NAME");
    }

    @Override
    protected void onEditFinished() {
        // Hosts other than ChannelActivity get no save.
        if (activity instanceof ChannelActivity) {
            ((ChannelActivity) activity).saveData();
        }
    }
}
