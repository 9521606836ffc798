/*
 * Shows saved search history, one row per Bean with its TITLE and a delete icon. Tapping the icon
 * deletes the entry through SearchAllDao by the Bean's "ID", removes it from the list held here,
 * and refreshes the list.
 */
package com.melmeza.cochat.souyisou.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.base.adapter.BaseArrayAdapter;
import com.melmeza.base.bean.Bean;
import com.melmeza.cochat.souyisou.dao.SearchAllDao;
import com.melmeza.echat.R;

import java.util.List;

public class FullSearchHistoryAdapter extends BaseArrayAdapter {

    /**
     * The list given to the constructor, kept by reference; the delete handler removes rows from
     * it by position.
     */
    private List<Bean> data;

    public FullSearchHistoryAdapter(Activity activity, List<Bean> data) {
        super(activity, 1, data);
        this.data = data;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(activity, R.layout.full_search_history_item,
                    null);
            holder = new ViewHolder();
            holder.tv_search_title = (TextView) convertView
                    .findViewById(R.id.tv_search_title);
            holder.iv_del_this = (ImageView) convertView
                    .findViewById(R.id.iv_del_this);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Bean detailBean = (Bean) getItem(position);

        holder.tv_search_title.setText(detailBean.getStr("TITLE"));
        // A new listener is set on every bind. A recycled row's icon therefore deletes the
        // position it currently shows, not the one it was first inflated for.
        holder.iv_del_this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SearchAllDao searchAllDao = new SearchAllDao();
                searchAllDao.delete(((Bean) getItem(position)).getStr("ID"));
                data.remove(position);
                notifyDataSetChanged();
            }
        });


        return convertView;
    }

    class ViewHolder {

        TextView tv_search_title;
        ImageView iv_del_this;

    }

}
