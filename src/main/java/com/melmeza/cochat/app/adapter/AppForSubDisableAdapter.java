/*
 * Lists EMAppDef entries grouped under letter headers, each with a button that enables the app
 * through AppDefMgr and, on success, removes the row from this adapter. getSections scans the
 * display list once to build both the section labels and sectionMap, which maps each section index
 * to the first position holding that letter. getPositionForSection and getSectionForPosition read
 * that map, so getSections must run before either. The content is replaced wholesale through
 * notifyDataSetChanged(List).
 */
package com.melmeza.cochat.app.adapter;

import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.melmeza.base.adapter.BaseArrayAdapter;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.app.activity.AppBaseActivity;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.app.service.AppDefMgr;
import com.melmeza.function.app.service.EMAppDef;

import java.util.ArrayList;
import java.util.List;

public class AppForSubDisableAdapter extends BaseArrayAdapter<EMAppDef> implements SectionIndexer {

	private SparseIntArray sectionMap;

	public void notifyDataSetChanged(List<EMAppDef> list) {
		// Change notifications are turned off while the content is cleared and refilled, so only
		// the single call at the end reports the replacement.
		setNotifyOnChange(false);
		clear();
		addAll(list);
		super.notifyDataSetChanged();
	}

	public AppForSubDisableAdapter(BaseActivity activity, List<EMAppDef> list) {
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
			// Only a letter's first appearance opens a section, so items are expected to arrive
			// grouped by SIDE_LETTER; a letter that reappears later adds no second section. For
			// letters A, A, B the sections are [A, B] and the map is {0:0, 1:2}.
			if (!sections.contains(key)) {
				sections.add(key);
				sectionMap.put(sections.indexOf(key), i);
			}
		}
		return sections.toArray(new String[sections.size()]);
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		// An index not in the map yields the SparseIntArray default of 0, the top of the list.
		return sectionMap.get(sectionIndex);
	}

	@Override
	public int getSectionForPosition(int position) {
		// last section starting at or before the position
		int section = 0;
		// Keys are visited in ascending order and their start positions rise with them, so the
		// last match is the section containing the position. With {0:0, 1:2}, position 3 gives 1.
		for (int i = 0; i < sectionMap.size(); i++) {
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
		public TextView          desc;
		public TextView          btn_enable;
		public View          btn_enable_parent;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder h = null;
		if (null != convertView) {
			h = (Holder) convertView.getTag();
		}

		if (null == h) {
			convertView = mInflater.inflate(R.layout.app_sub_disable_item, parent, false);
			h = new Holder();
			h.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			h.name = (TextView) convertView.findViewById(R.id.name);
			h.desc = (TextView) convertView.findViewById(R.id.desc);
			h.header = (TextView) convertView.findViewById(R.id.header);
			h.btn_enable_parent = convertView.findViewById(R.id.btn_enable_parent);
			h.btn_enable       = (TextView) convertView.findViewById(R.id.btn_enable);
			convertView.setTag(h);
		}

		final EMAppDef appDef = getItem(position);
		h._PK_ = appDef.getId();

		//首字母显示
		if (position == 0) {
			// A header shows on the first row and wherever the letter differs from the previous
			// item's, which is the same boundary getSections uses.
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
		// With no image, the avatar is not reloaded and keeps whatever the reused row last showed.
		if (StringUtils.isNotEmpty(appDef.getImg())) {
			String url = ImagebaseUtils.getImageUrl(appDef.getImg());
			ImageLoaderService.getInstance().displayImage(url, h.avatar, ImagebaseUtils.getNullOptions(),ImageLoaderParam.getIconImageParam());
		}
		h.name.setText(appDef.getName());
		h.desc.setText(appDef.getStr("APP_DESC"));
		
		int app_scope_type = appDef.getInt("APP_SCOPE_TYPE");
		//APP_SCOPE_TYPE为2时显示“受限”
		if(app_scope_type == 2){
			h.btn_enable.setText("受限");
			h.btn_enable.setTextColor(activity.getResources().getColor(R.color.app_color_red));
		}else{
			h.btn_enable.setText(com.melmeza.base.R.string.function_bt_click_text3_SUB);
			h.btn_enable.setTextColor(activity.getResources().getColor(R.color.blue_bg_selected));
		}
		
		h.btn_enable_parent.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The enable request runs only from an AppBaseActivity, which supplies the loading
				// dialog and the messages.
				if (activity instanceof AppBaseActivity) {
					AppBaseActivity appBase = (AppBaseActivity) activity;
					appBase.showLoadingDlg("处理中...");
					AppDefMgr.instance().setAppEnabled(appDef.getId(), true, new CmdCallback() {
						@Override
						public void onSuccess(final OutBean body) {
							final AppBaseActivity root = (AppBaseActivity) activity;
							// The result is applied on the UI thread, where the item is removed
							// from this adapter so the enabled app leaves the list.
							root.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									AppForSubDisableAdapter.this.remove(appDef);
									root.showShortMsg("关注成功");
									root.cancelLoadingDlg();
								}
							});
						}

						@Override
						public void onError(OutBean body) {
							// On error, the dialog is closed and the row stays in place.
							EMLog.e("ERROR,", body.getRealErrorMsg());
							final AppBaseActivity root = (AppBaseActivity) activity;
							root.cancelLoadingDlg();
						}
					});
				}
			}
		});
		return convertView;
	}
}
