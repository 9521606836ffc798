/*
 * Fills the rows of a "send to" list, one row per id string, each showing an avatar and a name.
 * getView resolves each id through IDUtils. Group ids take their name and icon from the group
 * record. Every other id, including one whose type is null, takes its name from the parallel names
 * list when one was given, and otherwise from the contact record. The id list alone sets the row
 * count, so a names list must line up with it by index.
 */
package com.melmeza.cochat.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.base.BuildConfig;
import com.melmeza.base.adapter.BaseArrayAdapter;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.ImageLoaderUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMContactManager;
import com.melmeza.function.em.EMGroupManager;
import com.melmeza.function.em.EMOrgAddress;
import com.melmeza.function.groups.EMGroup;

import java.util.ArrayList;
import java.util.List;

public class SendToDialogAdapter extends BaseArrayAdapter<String> {

    /**
     * Ids to show, one row each. The constructor replaces this list with the one it also hands to
     * the superclass.
     */
    private List<String> lists = new ArrayList<>();
    /**
     * Row layout resource, inflated once for each new row view.
     */
    private int sourec;
    /**
     * Display names that line up with lists by position. It may be null, and then each name comes
     * from EMContactManager instead.
     */
    private List<String> names = new ArrayList<>();

    public SendToDialogAdapter(Activity context, int resource, List<String> objects, List<String> names) {
        super(context, resource, objects);
        // Keeps the caller's list itself, so changes to it show after the adapter is notified.
        lists = objects;
        sourec = resource;
        this.names = names;
    }

    @Override
    public int getCount() {
        // The count follows the id list only, so names.get(position) runs for positions 0 to
        // lists.size()-1.
        return lists.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder;
        // A recycled view with no Holder tag is handled like a new one, so the cast at the else
        // branch always finds a Holder.
        if (convertView == null || convertView.getTag() == null) {
            convertView = View.inflate(activity, sourec, null);
            holder = new Holder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.button_avatar);
            holder.name = (TextView) convertView.findViewById(R.id.buttom_name);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        // With a single recipient the row shows only the avatar.
        if (lists.size() == 1) {
            holder.name.setVisibility(View.GONE);
        }
        String item = lists.get(position);
        // A null type skips the group branch and falls through to the user handling at the outer
        // else.
        if (IDUtils.getType(item) != null) {
            if (IDUtils.getType(item).equals(IDUtils.IDType.TYPE_GROUP)) {
                String id = IDUtils.getId(item);
                EMGroup group = EMGroupManager.getGroup(id);
                holder.name.setText(group.getName());
                // The group icon URL is built from the group's image field and loaded with the
                // group placeholder options.
                String icon = ImagebaseUtils.getGroupIconUrl(group.getGroupImg());
                ImageLoaderUtils.displayImage(icon, holder.avatar, ImagebaseUtils.getGroupImageOptions(), ImageLoaderParam.getIconImageParam());
            } else {
                String icon = ImagebaseUtils.getUserIconUrl(IDUtils.getId(item));
                // A supplied names list takes precedence over a contact lookup. The chosen name is
                // also passed to getUserImageOptions with BuildConfig.userImageOptionsShowtextNum.
                if (names != null) {
                    holder.name.setText(names.get(position));
                    ImageLoaderUtils.displayImage(icon, holder.avatar, ImagebaseUtils.getUserImageOptions(names.get(position), holder.avatar, BuildConfig.userImageOptionsShowtextNum), ImageLoaderParam.getIconImageParam());
                } else {
                    String id = IDUtils.getId(item);
                    EMOrgAddress contact = EMContactManager.getUser(id);
                    holder.name.setText(contact.getName());
                    ImageLoaderUtils.displayImage(icon, holder.avatar, ImagebaseUtils.getUserImageOptions(contact.getName(), holder.avatar, BuildConfig.userImageOptionsShowtextNum), ImageLoaderParam.getIconImageParam());
                }
            }
        } else {
            // Untyped ids are handled the same way as user ids.
            String icon = ImagebaseUtils.getUserIconUrl(IDUtils.getId(item));
            if (names != null) {
                holder.name.setText(names.get(position));
                ImageLoaderUtils.displayImage(icon, holder.avatar, ImagebaseUtils.getUserImageOptions(names.get(position), holder.avatar, BuildConfig.userImageOptionsShowtextNum), ImageLoaderParam.getIconImageParam());
            } else {
                String id = IDUtils.getId(item);
                EMOrgAddress contact = EMContactManager.getUser(id);
                holder.name.setText(contact.getName());
                ImageLoaderUtils.displayImage(icon, holder.avatar, ImagebaseUtils.getUserImageOptions(contact.getName(), holder.avatar, BuildConfig.userImageOptionsShowtextNum), ImageLoaderParam.getIconImageParam());
            }
        }
        return convertView;
    }

    /**
     * Caches the avatar and name views so a recycled row skips findViewById.
     */
    public static class Holder {
        public ImageView avatar;
        public TextView  name;
    }
}
