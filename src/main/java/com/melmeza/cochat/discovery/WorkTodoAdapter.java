package com.melmeza.cochat.discovery;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.melmeza.echat.R;
import com.melmeza.function.newflow.bean.TodoBean;

/**
 * To-do / to-read rows of the workbench: title, sender with department, and send time.
 */
public class WorkTodoAdapter extends BaseQuickAdapter<TodoBean, BaseViewHolder> {

    public WorkTodoAdapter(int layoutResId) {
        super(layoutResId);
    }

    @Override
    protected void convert(BaseViewHolder helper, TodoBean item) {
        String sender = item.getSendUserName();
        // With a department, the sender reads for example "Finance  Ann", with two spaces; without
        // one, it is the user name alone.
        if (item.isNotEmpty(TodoBean.sendDeptName)) {
            sender = item.getSendDeptName() + "  " + sender;
        }
        helper.setText(R.id.item_work_todo_title, item.getTodoTitle())
                .setText(R.id.item_work_todo_sender, sender)
                .setText(R.id.item_work_todo_time, item.getTodoSendTime());
    }
}
