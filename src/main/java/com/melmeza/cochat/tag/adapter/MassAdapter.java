/*
 * Shows a history list of mass messages: each row gets a title cut from the S_ATIME field and the
 * MESSAGE_NAME text rendered with emoji. Long-pressing the message opens a two-entry menu. The
 * chosen entry calls back into the owning MassHistoryActivity, to delete that row or to clear the
 * whole history.
 */
package com.melmeza.cochat.tag.adapter;

import android.text.Spannable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.cochat.dialog.CommonMenuDialog;
import com.melmeza.cochat.tag.activity.MassHistoryActivity;
import com.melmeza.echat.R;
import com.melmeza.function.widget.CommonMenuItem;
import com.shuyu.textutillib.TextCommonUtils;

import java.util.ArrayList;
import java.util.List;

public class MassAdapter extends BaseAdapter {

    private List<Bean> dataList;
    /**
     * Typed as MassHistoryActivity rather than a plain Context because the menu handler calls its
     * delItem and delAll.
     */
    private MassHistoryActivity context;

    public MassAdapter(MassHistoryActivity context, List<Bean> dataList) {
        this.dataList = dataList;
        this.context = context;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as its id, so ids are only stable while dataList is not
        // reordered.
        return position;
    }

   /**
    * Cached in the row view's tag so that recycled rows skip the findViewById lookups.
    */
   public static class ViewHolder{
       public TextView tv_title;
       public TextView tv_mass_content;
   }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Starts as null so that a convertView without a ViewHolder tag is treated like a missing
        // one and inflated afresh below.
        ViewHolder holder = null;
        if (null != convertView) {
            holder = (ViewHolder) convertView.getTag();
        }
        if (null == holder) {
            convertView = View.inflate(context, R.layout.mass_list_item, null);
            holder = new ViewHolder();
            holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
            holder.tv_mass_content = (TextView) convertView.findViewById(R.id.tv_mass_content);
            convertView.setTag(holder);
        }
        Bean data = (Bean) getItem(position);
        // Converts the raw MESSAGE_NAME string into a Spannable in which emoji codes become
        // images, so setText receives styled text.
        Spannable spannable = TextCommonUtils.getEmojiText(context, data.getStr("MESSAGE_NAME"));
        holder.tv_mass_content.setText(spannable);
        // Keeps only the first 16 characters of S_ATIME; for example, a 19-character value loses
        // its last 3 characters.
        holder.tv_title.setText(data.getStr("S_ATIME").substring(0, 16));
        // A new listener is set on every bind, so a recycled view never keeps a handler that
        // points at the row it showed before.
        holder.tv_mass_content.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                final List<CommonMenuItem> list = new ArrayList<CommonMenuItem>();
                list.add(CommonMenuItem.create("delItem", "删除"));
                list.add(CommonMenuItem.create("delAll", "清空记录"));

                final CommonMenuDialog commonMenuDialog = new CommonMenuDialog(context, list);
                commonMenuDialog.itemClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismisses the dialog before acting, so the delete runs with the menu
                        // already gone.
                        commonMenuDialog.dismiss();
                        // The clicked view's tag holds the CommonMenuItem, and its code ("delItem"
                        // or "delAll") selects the action.
                        CommonMenuItem menuItem = (CommonMenuItem) v.getTag();
                        if ("delItem".equals(menuItem.getCode())) {
                            // Uses the position captured when the row was bound, which refers to
                            // dataList as it was at that time.
                            context.delItem(position);

                        } else if ("delAll".equals(menuItem.getCode())) {
                            context.delAll();
                        }
                    }
                });
                return true;
            }
        });

        return convertView;
    }

}
