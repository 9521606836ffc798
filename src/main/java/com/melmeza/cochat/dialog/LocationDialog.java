/*
 * Shows a dialog that lists menu rows taken from a CommonMenuItem list, with a separator line
 * under every row except the last. The constructor shows the dialog and binds the row container.
 * itemClick then inflates one row per item that is already in the list, and additem appends a
 * single row and adds its item to that list. Each row's TextView carries its item as a tag, so one
 * shared click listener can tell which row was tapped.
 */
package com.melmeza.cochat.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.echat.R;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.List;

public class LocationDialog {

	/**
	 * Holds the caller's list, not a copy; additem appends to it.
	 */
	private List<CommonMenuItem> menuItems = null;
	private AlertDialog dialog;
	private LinearLayout ll_menu_container;
	private Activity activity;

	public LocationDialog(Activity activity, List<CommonMenuItem> menuList) {
		this.activity = activity;
		menuItems = menuList;

		dialog = new AlertDialog.Builder(activity, R.style.myDialogTheme).create();
		dialog.setCanceledOnTouchOutside(true);

		//显示之前需要判断Activity是否处于正常状态
		if (activity.isFinishing()) { return; }

		dialog.show();

		//填充页面
		View layout = View.inflate(activity, R.layout.location_dialog, null);

		ll_menu_container = (LinearLayout) layout.findViewById(R.id.ll_menu_container);
		dialog.setContentView(layout);
	}

	/**
	 * Each call inflates rows for the whole list again, so calling it twice appends duplicate
	 * rows.
	 */
	public void itemClick(View.OnClickListener listener) {
		if (ll_menu_container == null)
			return;
		int count = menuItems.size();
		for (int i = 0; i < count; i++) {
			CommonMenuItem item = menuItems.get(i);

			View view = View.inflate(activity, R.layout.chat_view_longclick_menu_item, null);
			TextView text = (TextView) view.findViewById(com.melmeza.R.id.text);
			text.setText(item.getName());
			text.setTag(item);
			text.setOnClickListener(listener);

			ll_menu_container.addView(view);
			// With 3 items, the row at i = 2 is the last one and its separator line is hidden.
			if (i == count - 1) {
				view.findViewById(R.id.line).setVisibility(View.GONE);
			}
		}
	}

	public void additem(CommonMenuItem item, View.OnClickListener listener) {
		View view = View.inflate(activity, R.layout.chat_view_longclick_menu_item, null);
		TextView text = (TextView) view.findViewById(com.melmeza.R.id.text);
		text.setText(item.getName());
		text.setTag(item);
		text.setOnClickListener(listener);

		ll_menu_container.addView(view);
		//添加新的menu后，原本不用显示线的改为显示
		View lastRow = ll_menu_container.getChildAt(menuItems.size() - 1);
		if (lastRow != null) {
			lastRow.findViewById(R.id.line).setVisibility(View.VISIBLE);
		}
		menuItems.add(item);
		//最后一个menu不显示线
		view.findViewById(R.id.line).setVisibility(View.GONE);
	}

	public void dismiss() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

}
