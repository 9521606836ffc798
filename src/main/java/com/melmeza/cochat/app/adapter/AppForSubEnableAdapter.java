/*
 * Lists enabled EMAppDef entries as avatar-and-name rows grouped under SIDE_LETTER headers, and
 * implements SectionIndexer for fast scrolling. getSections rebuilds sectionMap from the display
 * list, mapping each section index to its first position. The two lookup methods read that map, so
 * getSections must be called first. notifyDataSetChanged(List) swaps the whole content with one
 * notification.
 */
package com.melmeza.cochat.app.adapter;

import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.melmeza.base.adapter.BaseArrayAdapter;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.app.service.EMAppDef;

import java.util.ArrayList;
import java.util.List;

public class AppForSubEnableAdapter extends BaseArrayAdapter<EMAppDef> implements SectionIndexer {

	private SparseIntArray sectionMap;
	
	public void notifyDataSetChanged(List<EMAppDef> list) {
		setNotifyOnChange(false);
		clear();
		addAll(list);
		super.notifyDataSetChanged();
	}
	
	public AppForSubEnableAdapter(BaseActivity activity, List<EMAppDef> list) {
		super(activity, 0, list);
		
	}

	@Override
	public Object[] getSections() {
		sectionMap = new SparseIntArray();
		List<String> sections = new ArrayList<String>();
		List<EMAppDef> list = getDisplayList();
		for (int i = 0; i < list.size(); i++) {
			EMAppDef appDef = list.get(i);
			String key = appDef.getStr("SIDE_LETTER");
			// A letter opens a section only at its first appearance, so the list is expected to
			// arrive grouped by letter. Letters C, C, D, D give sections [C, D] and the map {0:0,
			// 1:2}.
			if (!sections.contains(key)) {
				sections.add(key);
				sectionMap.put(sections.indexOf(key), i);
			}
		}
		return sections.toArray(new String[sections.size()]);
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		return sectionMap.get(sectionIndex);
	}

	@Override
	public int getSectionForPosition(int position) {
		// last section starting at or before the position
		int section = 0;
		for (int i = 0; i < sectionMap.size(); i++) {
			// For the map above, position 1 gives 0 and position 3 gives 1; an empty map gives 0.
			if (sectionMap.valueAt(i) <= position) {
				section = sectionMap.keyAt(i);
			}
		}
		return section;
	}

	public static class Holder {
		public String _PK_;
		public TextView          header;
		public ImageView         avatar;
		public TextView          name;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder h = null;
		// A view without a Holder tag is replaced by a freshly inflated row.
		if(null == convertView || convertView.getTag() == null){
			convertView = View.inflate(activity, R.layout.app_sub_enable_item, null);
			h = new Holder();
			h.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			h.name = (TextView) convertView.findViewById(R.id.name);
			h.header = (TextView) convertView.findViewById(R.id.header);
			convertView.setTag(h);
		}else{
			h = (Holder) convertView.getTag();
		}
		
		// Positions past the current size return the reused row unchanged.
		if(position < getCount()){
			EMAppDef appDef = getItem(position);
			h._PK_ = appDef.getId();
			//首字母显示
			if (position == 0) {
				// The header shows on the first row and wherever the letter changes from the
				// previous item, matching the section starts from getSections.
				h.header.setVisibility(View.VISIBLE);
				h.header.setText(appDef.getStr("SIDE_LETTER"));
			} else {
				final EMAppDef temp = getItem(position - 1);
				if (!appDef.getStr("SIDE_LETTER").equals(temp.getStr("SIDE_LETTER"))) {
					h.header.setVisibility(View.VISIBLE);
					h.header.setText(appDef.getStr("SIDE_LETTER"));
				} else {
					h.header.setVisibility(View.GONE);
				}
			}
			String url = ImagebaseUtils.getImageUrl(appDef.getImg());
			ImageLoaderService.getInstance().displayImage(url, h.avatar, ImagebaseUtils.getNullOptions(),ImageLoaderParam.getIconImageParam());
			h.name.setText(appDef.getName());
		}

		return convertView;
	}
}
