/*
 * Creates a small popup listing second-level menu items and shows it centered just above a clicked
 * view. The constructor inflates the layout and configures the PopupWindow but does not show it.
 * itemClick adds the rows, measures the content, and takes over clickView's click handler so that
 * each tap toggles the popup. When a list of sibling views is given, a tap also dims the tapped
 * view and restores full opacity on the others.
 */
package com.melmeza.cochat.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melmeza.echat.R;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.List;

public class CommonBottomMenuPopup {
    private Context activity;
    /**
     * contains CommonMenuItem
     */
    private List<CommonMenuItem> menuItems;
    private PopupWindow pop;
    private LinearLayout layout;
    private View clickView;
    /**
     * Sibling views whose opacity is reset on each tap; this list is null when the three-argument
     * constructor is used, and then no opacity change happens.
     */
    private List<View> views;

    public CommonBottomMenuPopup(Context activity, View clickView, List<CommonMenuItem> menuItems) {
        this.activity = activity;
        this.clickView = clickView;
        this.menuItems = menuItems;
        View view = View.inflate(activity, R.layout.menu_second, null);
        layout = view.findViewById(R.id.list);
        pop = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A zero ARGB value is a fully transparent background. Giving the popup a non-null
        // background lets it react to outside touches and dismiss.
        ColorDrawable cd = new ColorDrawable(0x000000);
        pop.setBackgroundDrawable(cd);
        pop.setOutsideTouchable(true);
        pop.setAnimationStyle(R.style.AnimFade);
    }

    public CommonBottomMenuPopup(Activity activity, View clickView, List<CommonMenuItem> menuItems, List<View> views) {
        this.activity = activity;
        this.clickView = clickView;
        this.menuItems = menuItems;
        View view = View.inflate(activity, R.layout.menu_second, null);
        layout = view.findViewById(R.id.list);
        pop = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        ColorDrawable cd = new ColorDrawable(0x000000);
        pop.setBackgroundDrawable(cd);
        pop.setOutsideTouchable(true);
        pop.setAnimationStyle(R.style.AnimFade);
        this.views = views;
    }

    /**
     * 根据menuItems设置子菜单项
     *
     * @param listener
     */
    public void itemClick(View.OnClickListener listener) {
        for (int i = 0; i < menuItems.size(); i++) {
            CommonMenuItem menuItem = menuItems.get(i);
            View v = View.inflate(activity, R.layout.menu_second_item, null);
            // Rows are appended, not replaced, so calling itemClick twice duplicates them.
            layout.addView(v);
            TextView menu_name = v.findViewById(R.id.menu_name);
            menu_name.setTag(menuItem);
            menu_name.setOnClickListener(listener);
            menu_name.setText(menuItem.getName());
        }
        // The content is measured up front so that its measured size is available to place the
        // popup above the anchor before it is ever shown.
        pop.getContentView().measure(View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED);
        clickView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //其他视图恢复不透明，点击的视图变为半透明
                if (views != null) {
                    for (View view : views) {
                        view.setAlpha(1.0f);
                    }
                    // The tapped view is set to half opacity after the loop, so it ends up dimmed
                    // even when it is itself in the list.
                    v.setAlpha(0.5f);
                }

                if (pop != null) {
                    if (pop.isShowing()) {
                        pop.dismiss();
                    } else {
                        int[] location = new int[2];
                        v.getLocationOnScreen(location);
                        View content = pop.getContentView();
                        // The popup is centered horizontally on v and placed with its bottom edge
                        // at v's top. For example, v at screen (100, 800) with a width of 200 and
                        // content of 120×90 gives X = 100 + (200 − 120) / 2 = 140 and Y = 800 − 90
                        // = 710.
                        int X = location[0] + (v.getMeasuredWidth() - content.getMeasuredWidth()) / 2;
                        int Y = location[1] - content.getMeasuredHeight();
                        pop.showAtLocation(v, Gravity.NO_GRAVITY, X, Y);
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
