/*
 * Shows the steps of a workflow's tracking history, one row per step. Each row has a time, the
 * user's avatar, name, post and department, the task name and an opinion text. The opinion is
 * shown compacted in the row, and tapping it opens the full original text in a dialog. Only the
 * last row gets a white background; every other row is transparent.
 */
package com.melmeza.cochat.flow.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.base.BuildConfig;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.cochat.bodyui.MailFileHelper;
import com.melmeza.cochat.ui.EChatApp;
import com.melmeza.echat.R;
import com.melmeza.function.flow.utils.TodoUtils;

import java.util.List;

public class FlowTrackingAdapter extends ArrayAdapter<Bean>{
    /**
     * Kept as an Activity, not the adapter's Context, because MailFileHelper.showContentMessage is
     * given this activity.
     */
    Activity activity;

    public FlowTrackingAdapter(Activity context, int resource, List<Bean> objects) {
        super(context, resource, objects);
        activity = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder = null;
        if (convertView != null) {
            holder = (Holder) convertView.getTag();
        }
        if (holder == null) {
            convertView = View.inflate(getContext(), R.layout.row_flow_track, null);
            holder = new Holder();
            // The holder is stored in the tag so that a recycled convertView reuses the lookups
            // done here instead of inflating again.
            convertView.setTag(holder);
            holder.timeView = (TextView) convertView.findViewById(R.id.row_time);
            holder.icon = (ImageView) convertView.findViewById(R.id.row_avatar_icon);
            holder.user_name = (TextView) convertView.findViewById(R.id.user_name);
            holder.user_post = (TextView) convertView.findViewById(R.id.user_post);
            holder.department = (TextView) convertView.findViewById(R.id.row_department);
            holder.node_name = (TextView) convertView.findViewById(R.id.node_name);
            holder.content = (TextView) convertView.findViewById(R.id.text_content);
            holder.node_icon = (ImageView)convertView.findViewById(R.id.node_icon);
        }
        final Bean dataBean = getItem(position);

        holder.timeView.setText(TodoUtils.getFormatStr(dataBean.getStr("createTime")));

        String user_code = dataBean.getStr("ssicId");

        String uri = ImagebaseUtils.getUserIconUrl(user_code);
        // The avatar URL is built from ssicId. The image options also get userName and
        // BuildConfig.userImageOptionsShowtextNum, which are passed in for the icon's fallback
        // image.
        ImageLoaderService.getInstance().displayImage(uri, holder.icon,
                ImagebaseUtils.getUserImageOptions(dataBean.getStr("userName"),
                        holder.icon,BuildConfig.userImageOptionsShowtextNum), ImageLoaderParam.getIconImageParam());
        holder.user_name.setText(dataBean.getStr("userName"));
        holder.user_post.setText(dataBean.getStr("userPos"));
        holder.department.setText(dataBean.getStr("struName"));
        holder.node_name.setText(dataBean.getStr("taskName"));
        final String contentValue = dataBean.getStr("opinion");
        // Each replaceAll makes a single pass. It merges doubled newlines and strips full-width
        // and ASCII spaces. So "a\n\n\nb c" becomes "a\n\nbc", because only one pair of newlines
        // is merged per match.
        holder.content.setText(contentValue.replaceAll("\n\n","\n").replaceAll("　", "").replaceAll(" ", ""));
        holder.content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the unmodified contentValue, so the dialog shows the opinion with its
                // original spacing and line breaks.
                MailFileHelper.showContentMessage(activity, "意见详情", contentValue);
            }
        });
        // Both branches set a color because rows are recycled. Without the else, a view first used
        // as the last row would keep its white background in other positions.
        if(position == getCount()-1) {
            convertView.setBackgroundColor(EChatApp.getInstance().getResources().getColor(R.color.white));
        }else {
            convertView.setBackgroundColor(EChatApp.getInstance().getResources().getColor(R.color.transparent));
        }
        return convertView;
    }

    private static class Holder {
        TextView timeView;
        ImageView icon;
        TextView user_name;
        TextView user_post;
        TextView department;
        TextView node_name;
        TextView content;
        ImageView node_icon;
    }
}
