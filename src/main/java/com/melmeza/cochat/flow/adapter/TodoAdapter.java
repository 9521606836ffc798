/*
 * Lists pending to-do items, each showing a round text badge, title, department and user, and
 * creation time. Tapping a row records its position in currentItem and opens the item's url. After
 * that, the caller can call removeCurrentItem to save the item as finished through FinishTodoDao
 * and drop it from the list. The removal relies on this order: a click must set currentItem before
 * removeCurrentItem is called.
 */
package com.melmeza.cochat.flow.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.melmeza.base.adapter.BaseArrayAdapter;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.CommTypeUtils;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.webview.WebviewParam;
import com.melmeza.cochat.webview.utils.OpenUrlUtils;
import com.melmeza.echat.R;
import com.melmeza.function.flow.dao.FinishTodoDao;
import com.melmeza.function.flow.utils.TodoUtils;

import java.util.Date;
import java.util.List;

public class TodoAdapter extends BaseArrayAdapter<Bean> {

    /**
     * -1 means no row has been opened yet, or the last opened row has already been removed.
     */
    private int currentItem = -1;
    public TodoAdapter(BaseActivity activity,List<Bean> list) {
        super(activity, R.layout.row_todo_list, list);
    }

    public void removeCurrentItem() {
        EMLog.d("finished_todo","removeCurrentItem:"+currentItem);
        // Does nothing when there is no pending position or the list has shrunk below it. For
        // example, with currentItem 4 and 3 items left, it returns early.
        if(currentItem < 0 || currentItem >= getCount()) return;
        Bean data = getItem(currentItem);
        saveFinishItem(data);
        remove(data);
        // Reset so that a second call cannot remove whichever item has moved into the same
        // position.
        currentItem = -1;
    }

    private void saveFinishItem(Bean data) {
        EMLog.d("finished_todo",data.toString());
        // Items without an ID are still removed from the list but not saved to FinishTodoDao. The
        // saved record pairs the ID with the current time under S_ATIME.
        if(data.isNotEmpty("ID")) {
            Bean saveBean = new Bean().set("ID", data.getStr("ID"))
                    .set("S_ATIME", DateUtils.getCurrentTime(null));
            FinishTodoDao.newInstance().save(saveBean);
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView != null) {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        if (viewHolder == null) {
            // mInflater and mResource come from BaseArrayAdapter. mResource is the row_todo_list
            // layout passed to super in the constructor.
            convertView = mInflater.inflate(mResource, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.img = (ImageView) convertView.findViewById(R.id.img);
            viewHolder.todo_title = (TextView) convertView.findViewById(R.id.todo_title);
            viewHolder.todo_time = (TextView) convertView.findViewById(R.id.todo_time);
            viewHolder.todo_content = (TextView) convertView.findViewById(R.id.todo_content);
            viewHolder.remind_text = (ImageView)convertView.findViewById(R.id.remind_text);
        }
        final Bean data = getItem(position);

        String imgText = data.getStr("todo_code_name");
        //目前显示屏幕 只适合显示两个字，超过两个的需要特殊处理
        if (imgText.length() > 2) {
            if ("行政印章".equals(imgText))
                imgText = "印章";
            else if ("通用表决".equals(imgText))
                imgText = "表决";
            else if ("新公文".equals(imgText))
                imgText = "公文";
            else if ("PMS".equals(imgText))
                imgText = "PMS";
            else if ("示例保险流程系统".equals(imgText))
                imgText = "示例";
            else if ("T+1动态监测".equals(imgText))
                imgText = "T+1";
            else if ("MOVA".equals(imgText))
                imgText = "绩效";
            else
                imgText = imgText.substring(0, 2);
        }

        TextDrawable drawable = TextDrawable.builder()
                .beginConfig()
                .fontSize(ImagebaseUtils.dip2px(14))
                .endConfig()
                .buildRound(imgText, TodoUtils.getColor(data.getInt("iconStyle")));
        viewHolder.img.setImageDrawable(drawable);
        viewHolder.todo_title.setText(data.getStr("title"));
        // Department and user are joined by two tabs. When one of them is empty, only the other is
        // shown, so there are no stray tabs.
        String content = String.format("%s\t\t%s",data.getStr("dept_name"),data.getStr("user_name"));
        if (data.isEmpty("dept_name")) {
            content = data.getStr("user_name");
        } else if (data.isEmpty("user_name")) {
            content = data.getStr("dept_name");
        }
        viewHolder.todo_content.setText(content);
        // A create_time that cannot be parsed is ignored, so the time view keeps whatever text it
        // already had.
        try {
            Date date = DateUtils.stringToDate(data.getStr("create_time"));
            viewHolder.todo_time.setText(DateUtils.getMailTime(date));
        } catch (Exception e) {

        }
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Remembered so a later removeCurrentItem call knows which row was opened. The
                // position is captured at bind time.
                currentItem = position;
                OpenUrlUtils.open(activity, WebviewParam.toParam(data.getStr("ID"), data.getStr("title"), data.getStr("url"), CommTypeUtils.NULL));
            }
        });
        return convertView;
    }

    private static class ViewHolder {
        ImageView img;
        TextView todo_title;
        TextView todo_time;
        TextView todo_content;
        ImageView remind_text;
    }


}
