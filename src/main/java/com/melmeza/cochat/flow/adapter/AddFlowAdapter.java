/*
 * Binds a list of app definitions to rows with an icon, name, description and a toggle button. The
 * toggle reads SHOW_FLAG (1 or otherwise), saves the new value through AppDefMgr, and writes it
 * back into the row's EMAppDef so later binds show the new icon. Tapping the row body opens that
 * app's ACCESS_URL through openUrl. The adapter keeps its own copy of the list, filled once in the
 * constructor under mLock.
 */
package com.melmeza.cochat.flow.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.dialog.ConfirmAndCancelDialog;
import com.melmeza.cochat.flow.activity.AddFlowActivity;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.webview.WebviewParam;
import com.melmeza.cochat.webview.utils.OpenUrlUtils;
import com.melmeza.echat.R;
import com.melmeza.function.app.service.AppDefMgr;
import com.melmeza.function.app.service.EMAppDef;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AddFlowAdapter extends BaseAdapter{
    /**
     * Owned by this adapter. It is filled by copying the caller's list, so later changes to that
     * list do not reach it.
     */
    private List<EMAppDef> dataList;

    private BaseActivity activity;
    private final Object mLock = new Object();


    /**
     * A null list is treated as empty, so getCount starts at 0 and getView is never asked for a
     * row.
     */
    public AddFlowAdapter(AddFlowActivity activity, List<EMAppDef> list) {
        dataList = new ArrayList<>();
        this.activity = activity;
        addAll(list == null ? new ArrayList<EMAppDef>() : list);
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public EMAppDef getItem(int position) {
        // An out-of-range position gives a new, empty EMAppDef instead of an exception. For
        // example, getItem(3) on a list of 3 returns a blank definition.
        return (position < 0 || position >= getCount()) ? new EMAppDef() : dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView != null) {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        if (viewHolder == null) {
            convertView = View.inflate(activity, R.layout.add_flow_item, null);
            viewHolder = new ViewHolder();
            viewHolder.flow_icon = (ImageView) convertView.findViewById(R.id.flow_icon);
            viewHolder.flow_name = (TextView) convertView.findViewById(R.id.flow_name);
            viewHolder.flow_desc = (TextView) convertView.findViewById(R.id.flow_desc);
            viewHolder.add = (ImageView)convertView.findViewById(com.melmeza.R.id.add);
            viewHolder.ll_todo_item = (LinearLayout) convertView.findViewById(R.id.ll_todo_item);
        }
        final EMAppDef data = getItem(position);
        viewHolder.flow_name.setText(data.getStr("NAME"));
        viewHolder.flow_desc.setText(data.getStr("APP_DESC"));
        String uri = ImagebaseUtils.getImageUrl(data.getImg());
        ImageLoaderService.getInstance().displayImage(uri, viewHolder.flow_icon
                , ImagebaseUtils.getMomentDefaultOptions(), ImageLoaderParam.getIconImageParam());
        // SHOW_FLAG 1 shows the stop icon; any other value, including a missing one, shows the add
        // icon.
        if(data.equals("SHOW_FLAG",1)) {
            viewHolder.add.setImageResource(R.drawable.stop);
        }else {
            viewHolder.add.setImageResource(R.drawable.add_contact);
        }
        // The click listeners below run after getView returns, so they need this final copy to
        // reach the row's views.
        final ViewHolder finalViewHolder = viewHolder;
        viewHolder.add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is read again at click time, not at bind time, because an earlier click
                // may already have changed it through data.set.
                if (data.equals("SHOW_FLAG", 1)) {
                    final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(activity);
                    dialog.setConfirmListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            finalViewHolder.add.setImageResource(R.drawable.add_contact);
                            // Only APP_ID and the new SHOW_FLAG are sent to save. Value 2 marks
                            // the flow as stopped.
                            Bean bean = new Bean().set("APP_ID", data.getId())
                                    .set("SHOW_FLAG", 2);
                            AppDefMgr.instance().save(bean);
                            // Updating the in-memory item keeps the next getView and the next
                            // click in step with what was just saved.
                            data.set("SHOW_FLAG", 2);


                        }
                    }).setContentText(activity.getString(com.melmeza.base.R.string.stop_this_flow));

                } else {
                    // Turning a flow on needs no confirmation: the icon, the saved record and the
                    // in-memory flag all change to 1 at once.
                    finalViewHolder.add.setImageResource(R.drawable.stop);
                    Bean bean = new Bean().set("APP_ID", data.getId())
                            .set("SHOW_FLAG", 1);
                    AppDefMgr.instance().save(bean);
                    data.set("SHOW_FLAG", 1);
                }
            }
        });
        viewHolder.ll_todo_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item is looked up again by position when the tap happens, so an out-of-range
                // position reaches openUrl as an empty EMAppDef.
                openUrl(getItem(position));
            }
        });
        return convertView;
    }



    /**
     * Clears the list before adding, so calling it again replaces the contents rather than
     * appending. It holds mLock while it does so.
     */
    private void addAll(Collection<EMAppDef> datas) {
        synchronized (mLock) {
            dataList.clear();
            dataList.addAll(datas);
        }
    }

    /**
     * 打开链接
     */
    protected void openUrl(EMAppDef data) {
        // The analytics event is logged before the URL check, so a tap is counted even when
        // nothing opens.
        MobclickAgent.onEvent(activity, data.getCode());
        if (data.isNotEmpty("ACCESS_URL")) {
            // The value "#" shows an "in construction" toast instead of opening a page. An empty
            // ACCESS_URL does nothing at all.
            if (data.equals("ACCESS_URL", "#")) {
                ToastUtils.shortMsg(activity.getString(com.melmeza.base.R.string.In_construction));
            } else {
                WebviewParam param = WebviewParam.toParam(data);
                OpenUrlUtils.openInSso(activity, param);
            }
        }
    }

    private static class ViewHolder{
        ImageView flow_icon;
        TextView flow_name;
        TextView flow_desc;
        ImageView add;
        LinearLayout ll_todo_item;
    }
}
