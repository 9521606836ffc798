package com.melmeza.cochat.newflow.adapter;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.base.adapter.BaseArrayAdapter;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.echat.R;
import com.melmeza.function.newflow.bean.TodoBean;

import java.util.List;

/**
 * 待办适配器.
 */
public class TodoAdapter extends BaseArrayAdapter {
    public TodoAdapter(FragmentActivity activity, List<TodoBean> noteList) {
        super(activity, R.layout.item_note, noteList);
        this.activity = activity;
    }

    /**
     * Caches a row's views, and is protected so that subclasses can change the same views in their
     * hook.
     */
    protected static class Holder {
        TextView tv_time;
        TextView tv_user_name;

        TextView tv_dept_name;
        TextView tv_top;
        ImageView icon;
        ImageView avatar_icon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder = null;
        if (convertView != null) {
            holder = (Holder) convertView.getTag();
        }

        if (holder == null) {
            convertView = View.inflate(getContext(), R.layout.todo_item, null);
            holder = new Holder();
            convertView.setTag(holder);
            holder.tv_time        = (TextView) convertView.findViewById(R.id.tv_time);
            holder.tv_user_name   = (TextView) convertView.findViewById(R.id.tv_user_name);
            holder.tv_dept_name   = (TextView) convertView.findViewById(R.id.tv_dept_name);
            holder.tv_top         = (TextView) convertView.findViewById(R.id.tv_top);
            holder.icon           = (ImageView) convertView.findViewById(com.melmeza.R.id.icon);
            holder.avatar_icon    = (ImageView) convertView.findViewById(R.id.avatar_icon);
        }
        TodoBean todoBean = (TodoBean) getItem(position);
        holder.icon.setVisibility(View.VISIBLE);
        holder.icon.setImageDrawable(ImagebaseUtils.getTodoIconDrawable(todoBean.getAppName()));
        holder.tv_top.setText(todoBean.getTodoTitle());

        holder.tv_user_name.setVisibility(View.VISIBLE);
        holder.tv_user_name.setText(todoBean.getSendUserName());

        if(!todoBean.getTodoSendTime().equals("")) {
            // Keeps the first 16 characters of the send time, so a non-empty value must be at
            // least that long; a value shaped like yyyy-MM-dd HH:mm:ss would keep the date, hour
            // and minute.
            String time = todoBean.getTodoSendTime().substring(0, 16);
            holder.tv_time.setText(time);
        }

        // Any emergency value other than exactly "1" colours the title red, while "1" colours it
        // black.
        if (!todoBean.getTodoEmergy().equals("1")) {
            holder.tv_top.setTextColor(getContext().getResources().getColor(R.color.red));
        } else {
            holder.tv_top.setTextColor(getContext().getResources().getColor(R.color.black));
        }

        //子类接着赋值
        getView(position, holder, todoBean);

        return convertView;
    }

    /**
     * Empty hook called last in getView; subclasses override it to replace what the base class
     * filled in.
     */
    protected void getView(int position, Holder holder, TodoBean todoBean) {

    }

}
