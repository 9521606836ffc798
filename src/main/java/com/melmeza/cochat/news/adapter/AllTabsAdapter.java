/*
 * Lists every channel as a button labelled with its "title" field in a RecyclerView. A click
 * reports the item view and its bound position to the OnTabsClickListener set through
 * setOnTabsClickListener. The list given to the constructor is used directly, so later changes to
 * it show after the next notify.
 */
package com.melmeza.cochat.news.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.melmeza.base.bean.Bean;
import com.melmeza.echat.R;
import com.melmeza.function.news.listener.OnTabsClickListener;

import java.util.List;

/**
 * 全部标签栏适配器
 */
public class AllTabsAdapter extends RecyclerView.Adapter {
    private final List<Bean> allTabs;
    private Context context;
    private LayoutInflater layoutInflater;
    private OnTabsClickListener listener;

    public void setOnTabsClickListener(OnTabsClickListener listener){
        this.listener = listener;
    }

    public  AllTabsAdapter(Context context, List<Bean> allChannelTab) {
       this.context =context;
       this.allTabs=allChannelTab;
       layoutInflater=LayoutInflater.from(context);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The item layout is inflated with no parent, so the layout_* attributes on its root are
        // not applied.
        return new AllTabsViewHolder(layoutInflater.inflate(R.layout.news_gridview_item,null,false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final AllTabsViewHolder viewHolder = (AllTabsViewHolder) holder;
        viewHolder.txt.setText(allTabs.get(position).getStr("title"));
        viewHolder.txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A listener must be set before the first click; the position reported is the one
                // captured when the item was bound.
                listener.OnTabsClick(viewHolder.itemView,position);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Always equal to allTabs.size(); an empty list gives 0.
        return (allTabs.size()!=0)?allTabs.size():0;
    }

    public class AllTabsViewHolder extends RecyclerView.ViewHolder{

       private Button  txt;

        public AllTabsViewHolder(View itemView) {
            super(itemView);
            txt= (Button) itemView.findViewById(R.id.tabs_txt);
        }
    }
}
