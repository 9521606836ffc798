/*
 * Shows a bottom-anchored dialog with an optional title, menu rows, and a cancel button, where the
 * first menu item acts as a non-clickable caption. The constructor creates, positions and shows
 * the dialog immediately and keeps the row container. A later call to itemClick fills that
 * container. If the activity is already finishing, the dialog is never shown, the container stays
 * null, and itemClick returns without doing anything. Rows from the second item onward get the
 * caller's listener and are tagged with their CommonMenuItem.
 */
package com.melmeza.cochat.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.echat.R;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.List;

/**
 * 底部显示的多选提示
 *
 */
public class CommonLoginSecondDialog {
    private Activity activity;
    /**
     * contains CommonMenuItem
     */
    private List<CommonMenuItem> menuItems = null;
    private String titleText;
    private AlertDialog dialog;
    /**
     * This is null only when construction stopped early because the activity was finishing.
     */
    private LinearLayout ll_menu_container;

    @SuppressWarnings("deprecation")
    public CommonLoginSecondDialog(Activity activity, List<CommonMenuItem> menuItems, String text) {
        this.activity = activity;
        this.menuItems = menuItems;
        this.titleText = text;
        dialog = new AlertDialog.Builder(activity, R.style.myDialogTheme)
                .create();
        dialog.setCanceledOnTouchOutside(true);

        // Returning here skips showing and inflating, which leaves ll_menu_container null on
        // purpose.
        if (activity.isFinishing())
            return;
        dialog.show();
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = 1.0f;
        window.setAttributes(lp);
        window.setWindowAnimations(R.style.AnimBottom);
        View menuView = View.inflate(activity, R.layout.common_bottom_menu,
                null);
        // The content is replaced after show() because AlertDialog installs its default layout
        // when it is first shown.
        dialog.setContentView(menuView);
        ll_menu_container = menuView.findViewById(R.id.ll_menu_container);
        // The cancel button just closes the dialog and never reaches the item listener.
        menuView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public CommonLoginSecondDialog(Activity activity, List<CommonMenuItem> menuItems) {
        this(activity, menuItems, null);
    }

    /**
     * 根据menuItems设置子菜单项
     *
     * @param listener
     */
    public void itemClick(View.OnClickListener listener) {
        if (ll_menu_container == null)
            return;
        // 标题
        if (titleText != null && !titleText.equals("")) {
            View view = View.inflate(activity, R.layout.common_buttom_title, null);
            TextView textView = (TextView) view.findViewById(com.melmeza.R.id.text);
            textView.setText(titleText);
            ll_menu_container.addView(view);
        }
        // 其他
        for (int i = 0; i < menuItems.size(); i++) {
            CommonMenuItem menuItem = menuItems.get(i);
            View view = View.inflate(activity, R.layout.common_bottom_menu_item,
                    null);
            TextView text = view.findViewById(com.melmeza.R.id.text);
            text.setText(menuItem.getName());

            // If the color string fails to parse, red is used, and the error is ignored.
            if (!TextUtils.isEmpty(menuItem.getColor())) {
                int color = Color.RED;
                try {
                    color = Color.parseColor(menuItem.getColor());
                } catch (Exception e) {

                }
                text.setTextColor(color);
            }

            text.setTag(menuItem);

            // Index 0 becomes a caption. It is not clickable or focusable, gets no listener, and
            // is styled at 14sp in gray. This styling overrides any color set just above. Every
            // later row is clickable and forwards to the listener.
            if (i == 0) {
                text.setClickable(false);
                text.setFocusable(false);
                text.setBackgroundResource(R.drawable.menu_bottom_background_normal);
                text.setTextSize(14);
                text.setTextColor(activity.getResources().getColor(R.color.gray_9));
            } else {
                text.setClickable(true);
                text.setFocusable(true);
                text.setOnClickListener(listener);
            }

            ll_menu_container.addView(view);
            // The divider of the final row is hidden, which also applies when the only row is the
            // caption.
            if (i == menuItems.size() - 1)
                view.findViewById(R.id.line).setVisibility(View.GONE);
        }
        // 不超过8项的时候,就设置为wrapContent高度
        if (menuItems.size() <= 8) {
            View v = (View) ll_menu_container.getParent();
            if (v != null) {
                ViewGroup.LayoutParams param = v.getLayoutParams();
                param.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                v.setLayoutParams(param);
            }
        }
    }

    /**
     * This applies to the dialog created in the constructor and can be set at any time.
     */
    public void setDissmissListener(DialogInterface.OnDismissListener listener) {
        if (dialog != null)
            dialog.setOnDismissListener(listener);
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

}
