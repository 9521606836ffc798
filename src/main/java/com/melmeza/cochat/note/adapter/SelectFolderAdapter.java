/*
 * Feeds a list of folder beans into the rows of a list view. Each row is inflated once, and its
 * child views are reused through a holder kept in the row's tag. Every row shows the bean's
 * FOLDER_NAME and NOTES_NUM strings, with the right-hand icon shown and the selection mark hidden.
 */
package com.melmeza.cochat.note.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;

import java.util.List;

public class SelectFolderAdapter extends BaseAdapter {

    BaseActivity activity;
    List<Bean> noteFolderData;

    public SelectFolderAdapter(BaseActivity activity, List<Bean> noteFolderData){
        this.activity = activity;
        this.noteFolderData = noteFolderData;
    }

    @Override
    public int getCount() {
        return noteFolderData.size();
    }

    @Override
    public Object getItem(int position) {
        return noteFolderData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order rather than which folder sits
        // there.
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        Bean item = (Bean) getItem(i);
        FolderHolder holder;

        // A null view means no reused row was offered; only then is the layout inflated and its
        // children looked up.
        if (view == null) {
            holder = new FolderHolder();
            view = View.inflate(activity, R.layout.item_notefolder, null);
            holder.folderTitle = (TextView) view.findViewById(R.id.folder_title);
            holder.noteNum = (TextView) view.findViewById(R.id.folder_num);
            holder.icon = (ImageView) view.findViewById(com.melmeza.R.id.right_icon);
            holder.folder_select = (ImageView) view.findViewById(R.id.folder_select);
            view.setTag(holder);
        }else {
            holder = (FolderHolder) view.getTag();
        }

        holder.folderTitle.setText(item.getStr("FOLDER_NAME"));
        holder.noteNum.setText(item.getStr("NOTES_NUM"));

        // Visibility is set again on every bind, so a reused row never keeps a state that was set
        // for another item.
        holder.icon.setVisibility(View.VISIBLE);
        holder.folder_select.setVisibility(View.GONE);

        return view;
    }

    public class FolderHolder{
        public TextView folderTitle;
        public TextView noteNum;
        public ImageView icon;
        public ImageView folder_select;
    }
}
