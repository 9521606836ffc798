/*
 * Shows chat groups in a ListView, each row with name, member count and avatar, in reverse order
 * of the backing list. `_origGroups` is a separate copy that the filter searches, and
 * setOrigGroups must refill it whenever the shown groups change, or filtering will bring back old
 * data. Filtering replaces the adapter's contents with the groups whose names contain the typed
 * text.
 */
package com.melmeza.cochat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.base.R;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.function.groups.EMGroup;

import java.util.ArrayList;
import java.util.List;

public class GroupAdapter extends ArrayAdapter<EMGroup> {

	private List<EMGroup> _origGroups;
	private LayoutInflater inflater;
	/**
	 * Loaded from resources, but not read anywhere in this class.
	 */
	private String newGroupText;
	private List<EMGroup> _groups;

	public GroupAdapter(Context context, int res, List<EMGroup> groups) {
		super(context, res, groups);
		inflater = LayoutInflater.from(context);
		newGroupText = context.getResources().getString(R.string.The_new_group_chat);
		if (groups == null) {
			groups = new ArrayList<EMGroup>();
		}
		_groups = groups;
		// A copy, so the filter's clear() and addAll() on the shown list leave this set whole.
		_origGroups = new ArrayList<EMGroup>(groups);
	}

	public void setOrigGroups(List<EMGroup> dataList) {
		_origGroups.clear();
		_origGroups.addAll(dataList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(com.melmeza.echat.R.layout.row_group, null);
			viewHolder = new ViewHolder();
			viewHolder.avatar = (ImageView) convertView.findViewById(com.melmeza.echat.R.id.avatar);
			viewHolder.name = (TextView) convertView.findViewById(com.melmeza.echat.R.id.name);
			viewHolder.memberCount = (TextView) convertView.findViewById(com.melmeza.echat.R.id.memberCount);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		EMGroup group = getItem(position);
		// Shows the member count as, for example, "(5人)".
		viewHolder.memberCount.setText("(" + group.getAffiliationsCount() + "人)");
		viewHolder.name.setText(group.getName());
		String uri = ImagebaseUtils.getGroupIconUrl(group.getGroupImg());
		// A system group with no image of its own uses its admins' user icon instead.
		if (StringUtils.isEmpty(group.getGroupImg()) && group.isSystemGroup()
				&& StringUtils.isEmpty(group.getStr("GROUP_IMG"))) {
			uri = ImagebaseUtils.getUserIconUrl(group.getAdmins());
		}
		ImageLoaderParam param = ImageLoaderParam.getIconImageParam();
		ImageLoaderService.getInstance().displayImage(uri, viewHolder.avatar,
				ImagebaseUtils.getCircleGroupImageOptions(), param);

		return convertView;
	}

	@Override
	public EMGroup getItem(int position) {
		return super.getItem(getCount() - position - 1);
	}

	private static class ViewHolder {
		TextView name;
		ImageView avatar;
		TextView memberCount;
	}

	@Override
	public int getCount() {
		return super.getCount();
	}

	private Filter mFilter = null;

	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new ArrayFilter();
		}
		return mFilter;
	}

	private final String mLock = "L";

	private class ArrayFilter extends Filter {

		@SuppressWarnings("unused")
		public ArrayFilter() {
		}

		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();

			if (prefix == null || prefix.length() == 0) {
				results.values = _origGroups;
				results.count = _origGroups.size();
			} else {
				String prefixString = prefix.toString().toLowerCase();

				int count = _origGroups.size();
				final ArrayList<EMGroup> newValues = new ArrayList<EMGroup>();

				for (int i = 0; i < count; i++) {
					EMGroup value = _origGroups.get(i);
					String valueText = value.getName().toLowerCase();

					// Match against the whole group name
					if (valueText.indexOf(prefixString) >= 0) {
						newValues.add(value);
					}

				}
				results.values = newValues;
				results.count = newValues.size();

			}
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {

			// Replaces the adapter contents through ArrayAdapter's own clear and addAll; no groups
			// invalidates the list instead of refreshing it.
			clear();
			addAll((List<EMGroup>) results.values);
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}

		}

	}

}
