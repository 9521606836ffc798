package com.melmeza.cochat.newflow.adapter;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.function.newflow.bean.TodoBean;

import java.util.List;

/**
 * 各种待办适配器 继承 TodoAdapter
 */
public class YiBanAdapter extends TodoAdapter {
    public YiBanAdapter(FragmentActivity activity, List<TodoBean> noteList) {
        super(activity, noteList);
    }
    @Override
    public void getView(int position, Holder holder, TodoBean todoBean) {
        // Overwrites the send time set by the base class with the first 16 characters of the done
        // time, or with an empty string when there is no done time.
        String time = "";
        if(StringUtils.isNotEmpty(todoBean.getTodoDoneTime())) {
            time = todoBean.getTodoDoneTime().substring(0, 16);
        }
        holder.tv_time.setText(time);
        holder.tv_user_name.setText(todoBean.getSendUserName());

        //根据待办完成状态设置icon
        if(todoBean.getTodoFinish().equals("1")) {
            // Finished entries ("1") keep the icon visible but not clickable and hide the avatar
            // icon; other entries get the app icon set again.
            holder.icon.setClickable(false);
            holder.icon.setVisibility(View.VISIBLE);
            holder.avatar_icon.setVisibility(View.GONE);
        }else {
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageDrawable(ImagebaseUtils.getTodoIconDrawable(todoBean.getAppName()));
        }
        //不改变待办文字显示颜色
    }
}
