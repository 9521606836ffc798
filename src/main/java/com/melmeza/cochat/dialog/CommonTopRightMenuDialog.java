/*
 * Implements a dropdown popup menu of rows with an optional icon, opened below targetView by
 * tapping clickView. The layout is chosen once in the constructor from the item count: the
 * pupwindow_right layout when there are more than eight items, and the short layout otherwise.
 * itemClick stores the listener, clears and rebuilds all rows from menuItems, and sets the toggle
 * handler on clickView. refresh repeats that rebuild with the stored listener, so itemClick must
 * have been called first.
 */
package com.melmeza.cochat.dialog;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melmeza.echat.R;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.List;

public class CommonTopRightMenuDialog {
    private Activity activity;
    private List<CommonMenuItem> menuItems;
    private PopupWindow pop;
    private LinearLayout layout;
    private View clickView;
    private View targetView;

    public CommonTopRightMenuDialog(Activity activity, View clickView, View targetView, List<CommonMenuItem> menuItems) {
        this.activity = activity;
        this.clickView = clickView;
        this.targetView = targetView;
        this.menuItems = menuItems;
        View view;
        // 超过8项时使用另一种布局
        if (menuItems.size() > 8) {
            view = View.inflate(activity, R.layout.pupwindow_right, null);
        } else {
            view = View.inflate(activity, R.layout.pupwindow_right_short, null);
        }
        layout = view.findViewById(R.id.container);
        pop = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, false);
        ColorDrawable cd = new ColorDrawable(0x000000);
        pop.setBackgroundDrawable(cd);
        pop.setOutsideTouchable(true);
        pop.setFocusable(true);
        pop.setAnimationStyle(R.style.AnimFade);
    }

    /**
     * Rebuilds rows from the current contents of the shared list, which lets the caller change the
     * list and redraw it with the same listener.
     */
    public void refresh(){
        itemClick(listener1);
    }

    /**
     * Remembers the last listener passed to itemClick so that refresh can reuse it.
     */
    private View.OnClickListener listener1;
    /**
     * 根据menuItems设置子菜单项
     *
     * @param listener
     */
    public void itemClick(View.OnClickListener listener) {
        listener1 = listener;
        // Clearing first means repeated calls through refresh replace the rows instead of
        // duplicating them.
        layout.removeAllViews();
        for (int i = 0; i < menuItems.size(); i++) {
            CommonMenuItem menuItem = menuItems.get(i);
            View v = View.inflate(activity, R.layout.activity_setting_function_menu_item, null);
            layout.addView(v);
            LinearLayout ll_item = v.findViewById(R.id.ll_item);
            ll_item.setTag(menuItem);
            ll_item.setOnClickListener(listener);
            ImageView item_img = v.findViewById(R.id.item_img);
            // A zero icon id means the item has no icon, and the image is hidden.
            if (menuItem.getIconResId() != 0) {
                item_img.setImageResource(menuItem.getIconResId());
            } else {
                item_img.setVisibility(View.GONE);
            }
            // The last row's divider is hidden so the menu does not end in a line.
            if (i == menuItems.size() - 1)
                v.findViewById(R.id.line).setVisibility(View.GONE);
            TextView item_text = v.findViewById(R.id.item_text);
            item_text.setText(menuItem.getName());
        }
        clickView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pop != null) {
                    if (pop.isShowing()) {
                        pop.dismiss();
                    } else {
                        pop.showAsDropDown(targetView);
                    }
                }
            }
        });
    }

    public void dismiss() {
        if (pop != null && pop.isShowing())
            pop.dismiss();
    }

}
