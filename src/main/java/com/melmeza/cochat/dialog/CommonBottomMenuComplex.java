/*
 * Builds a bottom menu inside a caller-supplied container from a list of menu items, where an item
 * may carry a second-level list under the "children" key. A caller creates the object and then
 * calls itemClick, which clears the container, inflates one row per item, and wires up clicks.
 * Items without children pass the caller's listener straight through. Items with children open a
 * second level: in BOTTOM mode this is a bottom dialog or a custom FirstItemClickListener, and in
 * MENU_TOP mode it is a popup shown above the row. The clicked view's tag is always the
 * CommonMenuItem it was built from, so listeners read the item back with getTag().
 */
package com.melmeza.cochat.dialog;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.echat.R;
import com.melmeza.function.docview.TextViewUtils;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.List;

/**
 * 功能描述：常规的菜单操作, 底部弹出菜单,有第一层弹出第二层菜单的功能
 *与common_bottom_menu_complex.xml配合使用
 */
public class CommonBottomMenuComplex {
    /**
     * 第二层菜单的key
     */
    public static final String KEY_SECOND_MENUS = "children";

    private Activity activity;
    /**
     * contains CommonMenuItem
     */
    private List<CommonMenuItem> menuItems = null;
    /**
     * Container that itemClick empties and refills on each call, so calling it twice replaces the
     * menu instead of stacking it.
     */
    private ViewGroup target;
    /**
     * Optional hook that replaces the default second-level dialog in BOTTOM mode; when it is null,
     * defaultFirstItemClick is used.
     */
    private FirstItemClickListener firstItemClickListener;

    /**
     * BOTTOM opens second-level items in a bottom dialog; MENU_TOP opens them in a popup anchored
     * to the tapped row.
     */
    public enum TYPE {
        BOTTOM,MENU_TOP
    }

    /**
     * Decides per item with children which second-level style itemClick wires up; it is fixed once
     * the object is constructed.
     */
    private CommonBottomMenuComplex.TYPE type;

    public CommonBottomMenuComplex(Activity activity, List<CommonMenuItem> menuItems, ViewGroup target, TYPE type) {
        this.activity = activity;
        this.menuItems = menuItems;
        this.target = target;
        this.type = type;
    }

    /**
     * Defaults to BOTTOM mode.
     */
    public CommonBottomMenuComplex(Activity activity, List<CommonMenuItem> menuItems, ViewGroup target) {
        this(activity,menuItems,target, CommonBottomMenuComplex.TYPE.BOTTOM);
    }

    /**
     * 根据menuItems设置子菜单项
     */
    public void itemClick(final View.OnClickListener listener){

        target.removeAllViews();
        View menuView = View.inflate(activity, R.layout.common_bottom_menu_complex, null);
        target.addView(menuView);
        ViewGroup menuContainer = (ViewGroup)menuView.findViewById(R.id.ll_menu_container);
        for (final CommonMenuItem menuItem:menuItems) {
            // Inflating with menuContainer as the root attaches the row immediately, so the row
            // just added is always the container's last child.
            View.inflate(activity, R.layout.op_container_item,menuContainer);
            View childView = menuContainer.getChildAt(menuContainer.getChildCount()-1);
            // Listeners receive this view and recover the item through its tag.
            childView.setTag(menuItem);
            ImageView img = (ImageView)childView.findViewById(R.id.img);
            TextView text = (TextView)childView.findViewById(R.id.name);
            if (menuItem.getIconResId()!=0){
                img.setImageResource(menuItem.getIconResId());
            }else {
                // With no icon the image is hidden and the text is sized from the theme attribute
                // app_size, read in pixels, so it is applied with COMPLEX_UNIT_PX.
                img.setVisibility(View.GONE);
                //没有图标使用app的size
                TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{R.attr.app_size});
                int size = a.getDimensionPixelSize(0, R.attr.app_size);
                a.recycle();
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX,size);
            }
            if (!TextUtils.isEmpty(menuItem.getName())){
                text.setText(menuItem.getName());
                if (!TextUtils.isEmpty(menuItem.getColor())){
                    // Red is the fallback if the color string does not parse; the exception is
                    // swallowed, so a bad color never aborts building the menu.
                    int color = Color.RED;
                    try {
                        color = Color.parseColor(menuItem.getColor());
                    }catch (Exception e){

                    }
                    ColorStateList colorStateList = TextViewUtils.createColorStateList(color,color,color,Color.LTGRAY);
                    text.setTextColor(colorStateList);
                }
            }else {
                text.setVisibility(View.GONE);
            }
            Bean child = menuItem.getData();
            // Only a non-empty "children" entry turns the row into a second-level opener;
            // otherwise it behaves as a plain item.
            if (child != null && child.isNotEmpty(KEY_SECOND_MENUS)){
                final List<CommonMenuItem> menuList = child.getList(KEY_SECOND_MENUS);
                if (type == TYPE.BOTTOM){
                    childView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            firstItemClick(v,menuList,listener);
                        }
                    });
                }else {
                    // The popup sets its own click handler on childView that toggles it open and
                    // closed, which is why no handler is set on childView in this branch.
                    final CommonBottomMenuPopup popup = new CommonBottomMenuPopup(activity,childView,menuList);
                    popup.itemClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The popup is closed before the caller's listener runs, and v here is
                            // the second-level row, tagged with the second-level item.
                            popup.dismiss();
                            listener.onClick(v);
                        }
                    });
                }
            }else {
                childView.setOnClickListener(listener);
            }
        }
    }

    /**
     * Sends a BOTTOM-mode tap on a row that has children either to the custom hook or to the
     * default dialog. The hook receives the second-level list and the caller's listener.
     */
    private void firstItemClick(View v, List<CommonMenuItem> menuList, View.OnClickListener listener){
        if (firstItemClickListener != null){
           firstItemClickListener.OnClickListener(v,menuList,listener);
        }else {
            defaultFirstItemClick(menuList,listener);
        }
    }

    /**
     * Opens a bottom dialog with no title that lists the second-level items; picking one closes
     * that dialog and then forwards the click to the caller.
     */
    public void defaultFirstItemClick(List<CommonMenuItem> menuList, View.OnClickListener listener){
        final CommonBottomMenuDialog dialog = new CommonBottomMenuDialog(activity,menuList,null);
        dialog.itemClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onClick(v);
            }
        });
    }

    public void setFirstItemClickListener(FirstItemClickListener firstItemClickListener) {
        this.firstItemClickListener = firstItemClickListener;
    }

    public static interface FirstItemClickListener{
        void OnClickListener(View v, List<CommonMenuItem> menuList, View.OnClickListener listener);
    }

}
