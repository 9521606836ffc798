/*
 * Binds RHCalendar entries to rows built by CalendarBody. A date header appears on the first row
 * and wherever an entry's header differs from the previous entry's. Headers containing "~" are
 * shown as they are; others have their leading date reformatted. Today's date is computed once in
 * the constructor, and headers starting with it are coloured blue, all others gray.
 */
package com.melmeza.cochat.calendar.adpter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.echat.R;
import com.melmeza.function.calendar.RHCalendar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class CalendarAdpter2 extends ArrayAdapter<RHCalendar> {

	private int res;
	private List<RHCalendar> dataBean;
	private Context context;
	/**
	 * Fixed when the adapter is built, so the blue highlight stays on that day if the adapter
	 * outlives it.
	 */
	private Calendar today = null;
	private String strToday = "";
	private String calid = "";

	public CalendarAdpter2(Context context, int textViewResourceId, List<RHCalendar> objects) {
		super(context, textViewResourceId, objects);
		this.res = textViewResourceId;
		this.context = context;
		this.dataBean = objects;

		today = new GregorianCalendar();
		today.setTimeInMillis(System.currentTimeMillis());
		strToday = DateUtils.longToStr(today.getTimeInMillis(), "yyyy-MM-dd");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 位置超出数据范围时直接返回
		if (position >= dataBean.size()) {
			return convertView;
		}
		//获取数据
		final RHCalendar rhCalendar = dataBean.get(position);
		RHCalendar preRhCalendar = null;
		if (position > 0) {
			preRhCalendar = dataBean.get(position - 1);
		}
		// CalendarBody picks the row view for the entry; it is given copy when set, otherwise
		// header.
		convertView = CalendarBody.getInstance(rhCalendar).getView(context, convertView, StringUtils.isEmpty(rhCalendar.copy)? rhCalendar.header: rhCalendar.copy);
		CalendarBody.UserViewHolder userholder = (CalendarBody.UserViewHolder) convertView.getTag();
		String header = rhCalendar.header;
		try {
			if (!TextUtils.isEmpty(header)) {
				SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日");
				if (position == 0 || (preRhCalendar != null && !header.equals(preRhCalendar.header))) {//与上一项不同时显示header
					userholder.heander.setVisibility(View.VISIBLE);
					String strHeader = StringUtils.isEmpty(rhCalendar.copy)? header: rhCalendar.copy;
					Date date = null;
					// The first ten characters are parsed as the date; a null parse result or a
					// short string throws and is caught, leaving the header as previously bound.
					date = DateUtils.stringToDate(strHeader.substring(0, 10));
					if (header.indexOf("~") != -1) {
						userholder.heander.setText(header);
					} else {
						// The date is shown as "yyyy年MM月dd日" followed by whatever came after the
						// tenth character.
						String head = format.format(date) + strHeader.substring(10);
						userholder.heander.setText(head);
					}

				} else {
					userholder.heander.setVisibility(View.GONE);
				}
			} else {
				userholder.heander.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The colour is set on every bind so a recycled header never keeps the previous row's
		// colour.
		if (header != null && header.startsWith(strToday)) {
			userholder.heander.setTextColor(context.getResources().getColor(R.color.blue_normal));
		} else {
			userholder.heander.setTextColor(context.getResources().getColor(R.color.gray_9));
		}
		return convertView;
	}

}
