/*
 * Implements a full-width dropdown selector that lists items and shows a check mark on the item
 * whose code matches selectedCode. The constructor builds and configures the popup. itemClick
 * fills the rows and makes clickView toggle the popup, dropping it down below targetView. Tapping
 * the popup's text_click area closes it. The caller's listener receives the tapped row, tagged
 * with its CommonMenuItem.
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

import com.melmeza.base.utils.StringUtils;
import com.melmeza.echat.R;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.List;

public class CommonTitlePopup {
    private Activity activity;
    private List<CommonMenuItem> menuItems;
    private PopupWindow pop;
    private LinearLayout layout;
    private View clickView;
    private View targetView;
    /**
     * These two fields are overwritten for each row in turn, so after itemClick they refer to the
     * last row's views.
     */
    private TextView box_type;
    private ImageView choose_box;
    /**
     * This is read only while itemClick builds rows. Changing it later does not move the check
     * mark on rows that already exist.
     */
    public String selectedCode;

    public CommonTitlePopup(Activity activity, View clickView, View targetView, List<CommonMenuItem> menuItems, String code) {
        this.activity = activity;
        this.clickView = clickView;
        this.menuItems = menuItems;
        this.targetView = targetView;
        this.selectedCode = code;
        View view = View.inflate(activity, R.layout.box_choose_popup, null);
        view.findViewById(R.id.text_click).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pop != null)
                    pop.dismiss();
            }
        });
        layout = view.findViewById(R.id.box_container);
        // Focusable together with outside-touchable lets a tap outside the popup dismiss it. The
        // transparent drawable set below gives the popup a background, so it can receive those
        // outside touches.
        pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT
                , ViewGroup.LayoutParams.WRAP_CONTENT, false);
        ColorDrawable cd = new ColorDrawable(0x000000);
        pop.setBackgroundDrawable(cd);
        pop.setOutsideTouchable(true);
        pop.setFocusable(true);
        pop.setAnimationStyle(R.style.AnimFade);
    }

    /**
     * 根据menuItems设置子菜单项
     *
     * @param listener
     */
    public void itemClick(View.OnClickListener listener) {
        for (int i = 0; i < menuItems.size(); i++) {
            CommonMenuItem menuItem = menuItems.get(i);
            View v = View.inflate(activity, R.layout.boox_choose_popup_item, null);
            layout.addView(v);
            LinearLayout box_item = v.findViewById(R.id.box_item);
            box_item.setTag(menuItem);
            box_item.setOnClickListener(listener);
            choose_box = v.findViewById(R.id.choose_box);

            // A match needs both codes to be non-empty and equal. Rows that do not match are left
            // as the layout defines them.
            if (StringUtils.isNotEmpty(menuItem.getCode()) && StringUtils.isNotEmpty(selectedCode)) {
                if (menuItem.getCode().equals(selectedCode)) {
                    choose_box.setVisibility(View.VISIBLE);
                }
            }
            box_type = v.findViewById(R.id.box_type);
            box_type.setText(menuItem.getName());
        }

        // This replaces any earlier click handler on clickView; each tap shows or hides the popup.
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
