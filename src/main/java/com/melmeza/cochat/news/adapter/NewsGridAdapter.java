/*
 * Fills a grid with one channel button per Bean and highlights the channel whose "sort" value
 * matches redPosition. addItems appends a channel to the shared list and redraws the grid.
 */
package com.melmeza.cochat.news.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.melmeza.base.bean.Bean;
import com.melmeza.echat.R;

import java.util.List;

/**
 * grid适配器
 */
public class NewsGridAdapter extends BaseAdapter {

    public static final int ADD_CHANNEL = 0;
    public static final int NO_CHANNEL = 0;
    private final Context mContext;
    /**
     * This is the caller's own list; addItems changes it directly.
     */
    private final List<Bean> channelBean;
    /**
     * Compared as text with each channel's "sort": redPosition 3 highlights a channel with sort
     * "3" but not one with "03".
     */
    private final int redPosition;
    private final int type;
    private Handler handler;
    private Handler handler1;
    public NewsGridAdapter(Context mContext, List<Bean> channelBean, int redPosition,Handler handler,Handler handler1,int type) {
        this.mContext = mContext;
        this.channelBean = channelBean;
        this.redPosition = redPosition;
        this.handler = handler;
        this.handler1 = handler1;
        this.type = type;
    }

    @Override
    public int getCount() {
        return channelBean.size();
    }

    @Override
    public Object getItem(int position) {
        return channelBean.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Bean bean = channelBean.get(position);
        // 每次都重新创建条目视图，不复用 convertView
        View view = null;
        ViewHolder viewHolder;
        if (view == null) {
            view = View.inflate(mContext, R.layout.news_gridview_item, null);
            viewHolder = new ViewHolder();
            viewHolder.channel = (Button)view.findViewById(R.id.tabs_txt);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)view.getTag();
        }
        // A channel with no title keeps the layout's default button text and gets no tag.
        if (bean.getStr("title") != null) {
            // The row position is stored on the button itself, so code holding only the button can
            // tell which channel it shows.
            viewHolder.channel.setTag(position);
            viewHolder.channel.setText(bean.getStr("title"));
            // No else branch is needed to reset the color, because each row is freshly inflated
            // with the default color.
            if (bean.getStr("sort").equals(String.valueOf(redPosition))) {
                viewHolder.channel.setTextColor(mContext.getResources().getColor(R.color.news_channel_color));
            }
        }
        return view;
    }
    public class ViewHolder {
        Button channel;
    }

    /**
     * 获取Grid是否可以点击
     *
     * @see BaseAdapter#areAllItemsEnabled()
     */

    @Override
    public boolean areAllItemsEnabled() {

        // BaseAdapter returns true here, so every cell counts as enabled.
        return super.areAllItemsEnabled();
    }

    /**
     * 是否可以点击
     *
     * @see BaseAdapter#isEnabled(int)
     */

    @Override
    public boolean isEnabled(int position) {

        return super.isEnabled(position);
    }

    public void addItems(Bean currentBean) {
        // Appends to the caller's list as well, then redraws so the new channel appears last.
        this.channelBean.add(currentBean);
        this.notifyDataSetChanged();

    }
}
