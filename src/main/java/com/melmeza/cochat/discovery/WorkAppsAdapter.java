/*
 * Shows a RecyclerView grid of app Beans, each with a name, an icon and a badge looked up in
 * RedFlagEventMgr by APP_CODE. The list is the caller's own, so changes to it must be followed by
 * a notify call. Tapping a cell hands that Bean to the activity's openApp.
 */
package com.melmeza.cochat.discovery;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.utils.ImageLoaderUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.app.service.AppDefMgr;
import com.melmeza.function.dis.EMRedFlagEvent;
import com.melmeza.function.dis.RedFlagEventMgr;

import java.util.List;

/**
 * App grid of the workbench: icon and name of each app; a tap opens it through the activity. The
 * last cell, "添加应用", opens the app centre.
 */
public class WorkAppsAdapter extends RecyclerView.Adapter<WorkAppsAdapter.Holder> {
    private final BaseActivity activity;
    /**
     * Read directly by position and not copied.
     */
    private final List<Bean> apps;

    public WorkAppsAdapter(BaseActivity activity, List<Bean> apps) {
        this.activity = activity;
        this.apps = apps;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(activity).inflate(R.layout.item_work_app, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final Bean app = apps.get(position);
        holder.name.setText(app.getStr("NAME"));
        // A Bean without IMG gets the built-in add icon, not a loaded image.
        if (app.isNotEmpty("IMG")) {
            String imageUrl = ImagebaseUtils.getImageUrl(AppDefMgr.instance().getImg(app.getStr("IMG")));
            ImageLoaderUtils.displayImage(imageUrl, holder.icon, ImagebaseUtils.getAppImageOptions(),
                    ImageLoaderParam.getIconImageParam());
        } else {
            holder.icon.setImageResource(R.drawable.ui6_app_add);
        }
        // An unread count wins over the plain red dot, as on the app grid (AppGridAdapter).
        EMRedFlagEvent redFlag = app.isEmpty("APP_CODE") ? null : RedFlagEventMgr.instance().find(app.getStr("APP_CODE"));
        // A positive unread count shows the number; for example, unread 3 shows "3" and hides the
        // dot.
        holder.unread.setVisibility(redFlag != null && redFlag.getUnread() > 0 ? View.VISIBLE : View.GONE);
        // The dot shows only when there is no unread count and the event has a red flag, so the
        // two badges are never visible together.
        holder.redFlag.setVisibility(redFlag != null && redFlag.getUnread() <= 0 && redFlag.hasRedFlag() ? View.VISIBLE : View.GONE);
        if (redFlag != null) {
            // The text is set even when the count is hidden.
            holder.unread.setText(String.valueOf(redFlag.getUnread()));
        }
        // The listener is set again on each bind, so a recycled cell opens the app now bound to
        // it.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.openApp(app);
            }
        });
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;
        final TextView unread;
        final View redFlag;

        /**
         * Each view is looked up once, when the holder is made.
         */
        Holder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.item_work_app_img);
            name = (TextView) view.findViewById(R.id.item_work_app_name);
            unread = (TextView) view.findViewById(R.id.item_work_app_unread);
            redFlag = view.findViewById(R.id.item_work_app_redflag);
        }
    }
}
