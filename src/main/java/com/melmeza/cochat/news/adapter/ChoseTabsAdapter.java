/*
 * Shows the selected channels and implements onMoveAndSwipedListener so a drag helper can reorder
 * and remove entries in choseTabs directly. A long press turns on edit mode for all items, rebinds
 * them to show each edit icon and informs longClickListener. In edit mode any touch on a tab asks
 * onStartDragListener to begin a drag, and tapping a tab's edit icon removes it. Since choseTabs
 * is the caller's list, moves and removals change that list in place.
 */
package com.melmeza.cochat.news.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.cochat.news.channeldialog.NewsChannelDialog;
import com.melmeza.echat.R;
import com.melmeza.function.news.listener.OnTabsClickListener;
import com.melmeza.function.news.listener.OnTabsLongClickListener;
import com.melmeza.function.news.listener.onMoveAndSwipedListener;

import java.util.List;

/**
 * 已选标签栏适配器
 */
public class ChoseTabsAdapter extends RecyclerView.Adapter implements onMoveAndSwipedListener{
    private final List<Bean> choseTabs;
    private Context context;
    private LayoutInflater layoutInflater;
    private OnTabsClickListener clickListener;
    private OnTabsLongClickListener longClickListener;
    private NewsChannelDialog.OnStartDragListener onStartDragListener;
    private OnDeleteListener onDeleteListener;
    /**
     * One flag for all items; once true, every bound item shows its edit icon, and nothing in this
     * class sets it back to false.
     */
    private boolean edit=false;



    public ChoseTabsAdapter(Context context, List<Bean> choseTabs) {
       this.context =context;
       this.choseTabs=choseTabs;
       layoutInflater=LayoutInflater.from(context);
    }



    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ChoseTabsViewHolder(layoutInflater.inflate(R.layout.news_gridview_item,null,false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final ChoseTabsViewHolder viewHolder = (ChoseTabsViewHolder) holder;
        viewHolder.txt.setText(choseTabs.get(position).getStr("title"));
        viewHolder.edit.setVisibility(edit?View.VISIBLE:View.GONE);
        viewHolder.txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the live adapter position, since moves and removals shift items without
                // rebinding; NO_POSITION, reported while an update is pending, is ignored.
                int current = viewHolder.getAdapterPosition();
                if (current != RecyclerView.NO_POSITION) {
                    clickListener.OnTabsClick(viewHolder.itemView, current);
                }
            }
        });

        viewHolder.txt.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                edit=true;
                notifyDataSetChanged();
                // Reports the position captured at bind time rather than the current adapter
                // position.
                longClickListener.OnTabsLongClick(viewHolder.itemView,position);
                return true;
            }
        });

        viewHolder.edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int current = holder.getAdapterPosition();
                if (current != RecyclerView.NO_POSITION) {
                    onItemDismiss(current);
                }
            }
        });

        viewHolder.txt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(edit){
                    onStartDragListener.onStartDrag(viewHolder);
                }
                // Returning false lets the click and long-click handlers still receive the touch.
                return false;
            }
        });

    }

    @Override
    public int getItemCount() {
        return choseTabs.size();
    }


    public void setOnTabsClickListener(OnTabsClickListener clickListener){
        this.clickListener = clickListener;
    }
    public void setOnTabsLongClickListener(OnTabsLongClickListener onTabsLongClickListener) {

        longClickListener = onTabsLongClickListener;
    }

    public void setOnStartDragListener(NewsChannelDialog.OnStartDragListener onStartDragListener) {
        this.onStartDragListener = onStartDragListener;
    }
    public void setOnDeleteListener(OnDeleteListener onDeleteListener){
        this.onDeleteListener=onDeleteListener;
    }


    public class ChoseTabsViewHolder extends RecyclerView.ViewHolder{

       private Button  txt;

        private TextView edit;

        public ChoseTabsViewHolder(View itemView) {
            super(itemView);
            //标签文字
            txt= (Button) itemView.findViewById(R.id.tabs_txt);
            //编辑图标
            edit= (TextView) itemView.findViewById(R.id.tabs_edit);
        }
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Remove then insert shifts the item; with [A, B, C] and a move from 0 to 2, A is removed
        // to leave [B, C] and inserted at 2 to give [B, C, A].
        Bean fromBean=choseTabs.get(fromPosition);
        choseTabs.remove(fromPosition);
        choseTabs.add(toPosition, fromBean);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }



    @Override
    public void onItemDismiss(int position) {

        // Removes from the shared list first, then notifies so RecyclerView animates the gap and
        // renumbers later items.
        choseTabs.remove(position);
        notifyItemRemoved(position);
    }

    public interface OnDeleteListener{
        void onDelete(View view,int position);
    }
}
