/*
 * Expandable-list adapter over calendar entries grouped by key, built on BillAdapter. Every
 * construction sets the static flag UiTag.WEEKORMOUTHBOOLEAN to true. Each data change is also
 * reported to mHandler as a Message carrying the group count. Child rows whose WEEKORMOUTH value
 * is the marker string get a freshly inflated sort_item_layout. Every other child takes
 * BillAdapter's view and shows the user's avatar and name.
 */
package com.melmeza.cochat.calendar.adpter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.melmeza.base.BuildConfig;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.echat.R;
import com.melmeza.function.calendar.manager.UiTag;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

/**
 * ExpandableListView适配器
 * 
 */

public class CalGroupDetailAdpter extends BillAdapter {

	private Context context;
	private String userName;
	private String userAvator;

	private Handler mHandler;
	private Handler os;

	private final SimpleDateFormat format;

	public CalGroupDetailAdpter(Context context, int resource, HashMap<String, List<Bean>> calMapList, List<String> calKeys, Handler os, Handler mHandler) {
		super(calKeys, calMapList, context);
		this.context = context;
		this.os = os;
		this.mHandler = mHandler;
		UiTag.WEEKORMOUTHBOOLEAN = true;
		 format = new SimpleDateFormat("yyyy年MM月dd日");
	}

	/**
	 * 数据改变时调用
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// The what field carries the new group count, so the receiver learns how many groups exist
		// after each change, including 0 when the list is empty.
		Message msg = new Message();
		msg.what = getGroupCount();
		mHandler.sendMessage(msg);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		Bean bean = (Bean) getChild(groupPosition, childPosition);
		if (bean.getStr("WEEKORMOUTH").equals("WEEKORMOUTH")) {
			// Marker rows ignore convertView and carry no data, so a new view is inflated on every
			// call.
			return View.inflate(context, R.layout.sort_item_layout, null);
		} else {
			View view = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
			// This depends on the view returned by super carrying a CalendarBody.UserViewHolder as
			// its tag. The visibility changes below then override whatever the parent set for this
			// row.
			CalendarBody.UserViewHolder userholder = (CalendarBody.UserViewHolder) view.getTag();
			userholder.ivAvater.setVisibility(View.VISIBLE);
			userholder.llNamePic.setVisibility(View.VISIBLE);
			userholder.llNameTime.setVisibility(View.VISIBLE);
			userholder.tvOtherTime.setVisibility(View.GONE);
			userholder.rowTimeWeek.setVisibility(View.GONE);
			// These fields are overwritten for every child that is bound and are read only within
			// this call.
			userName = bean.getStr("USER_NAME");
			userAvator = bean.getStr("S_USER");
			String uri = ImagebaseUtils.getUserIconUrl(userAvator);
			// The avatar URL is derived from S_USER. The user name and the target view are also
			// passed in to build the image options.
			ImageLoaderService.getInstance().displayImage(uri, userholder.ivAvater,
					ImagebaseUtils.getUserImageOptions(userName, userholder.ivAvater, BuildConfig.userImageOptionsShowtextNum),
					ImageLoaderParam.getIconImageParam());
			userholder.tvName.setText(userName);
			return view;
		}

	}

}
