/*
 * Shows a centered dialog of menu rows, where each row's text view is tagged with its
 * CommonMenuItem and wired to a click listener. The constructor shows the dialog and keeps the row
 * container. itemClick builds rows for the initial list, and additem appends one more row and also
 * adds the item to the list. If the activity is finishing, the layout is inflated but never shown,
 * so the later calls still work without a visible dialog.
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

/**
 * 功能描述：常用的菜单操作,与common_dialog_menu.xml配合使用
 */
public class CommonMenuDialog {
	private Activity activity;
	/** contains CommonMenuItem */
	private List<CommonMenuItem> menuItems = null;
	private AlertDialog dialog;
	private LinearLayout ll_menu_container;

	@SuppressWarnings("deprecation")
	public CommonMenuDialog(Activity activity, List<CommonMenuItem> menuItems) {
		this.activity = activity;
		this.menuItems = menuItems;
		dialog = new AlertDialog.Builder(activity, R.style.myDialogTheme).create();
		dialog.setCanceledOnTouchOutside(true);
		// Even when the dialog cannot be shown, a detached container is created so that itemClick
		// and additem never hit a null container.
		if (activity.isFinishing()) {
			ll_menu_container = (LinearLayout) View.inflate(activity, R.layout.common_dialog_menu, null)
					.findViewById(R.id.ll_menu_container);
			return;
		}
		dialog.show();
		View menuView = View.inflate(activity, R.layout.common_dialog_menu, null);
		ll_menu_container = (LinearLayout) menuView.findViewById(R.id.ll_menu_container);
		// The content is set after show() so that it replaces the layout AlertDialog installs when
		// shown.
		dialog.setContentView(menuView);
	}

	/**
	 * 根据menuItems设置子菜单项
	 * 
	 * @param listener
	 */
	public void itemClick(View.OnClickListener listener) {
		int count = menuItems.size();
		for (int i = 0; i < count; i++) {
			CommonMenuItem menuItem = menuItems.get(i);
			View view = View.inflate(activity, R.layout.chat_view_longclick_menu_item, null);
			TextView text = (TextView) view.findViewById(com.melmeza.R.id.text);
			text.setText(menuItem.getName());
			text.setTag(menuItem);
			text.setOnClickListener(listener);
			ll_menu_container.addView(view);
			// Hiding the last divider keeps a line from appearing below the final row.
			if (i == count - 1)
				view.findViewById(R.id.line).setVisibility(View.GONE);
		}
	}

	/**
	 * Appending moves the "last row" role to the new item. The old last row's divider is shown
	 * again, and the new row's divider is hidden. This depends on the container holding exactly
	 * one child per listed item, in order, with nothing else in it. The list must be mutable
	 * because the item is added to it.
	 */
	public void additem(CommonMenuItem menuItem, View.OnClickListener listener) {
		View view = View.inflate(activity, R.layout.chat_view_longclick_menu_item, null);
		TextView text = (TextView) view.findViewById(com.melmeza.R.id.text);
		text.setText(menuItem.getName());
		text.setTag(menuItem);
		text.setOnClickListener(listener);
		ll_menu_container.addView(view);
		if (menuItems.size() > 0)
			ll_menu_container.getChildAt(menuItems.size() - 1).findViewById(R.id.line).setVisibility(View.VISIBLE);
		menuItems.add(menuItem);
		view.findViewById(R.id.line).setVisibility(View.GONE);
	}

	public void dismiss() {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}

}
