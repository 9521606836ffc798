/*
 * Controls which items of the web view's top right menu are shown. All four methods work on two
 * static lists of MelmezaWebViewActivity: menuList holds every item and newList holds the items on
 * display. Each call clears newList, refills it from menuList by its own rule, then asks the
 * current activity to refresh. Items of type EMMenu.Type2.BASE are never removed.
 */
package com.melmeza.cochat.webview.plugin;

import android.content.Context;

import com.melmeza.cochat.webview.activity.MelmezaWebViewActivity;
import com.melmeza.function.em.EMMenu;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

public class HideAndShowOptionMenuPlugin {

    private CallbackContext callbackContext;

    private static HideAndShowOptionMenuPlugin instance = new HideAndShowOptionMenuPlugin();

    public static HideAndShowOptionMenuPlugin getInstance() {
        return instance;
    }

    // 隐藏右上角菜单（只保留基础菜单项）
    public void hideOptionMenu(final Context mContext, final CallbackContext callbackContext) {
        List<CommonMenuItem> menuList = MelmezaWebViewActivity.menuList;
        List<CommonMenuItem> newList = MelmezaWebViewActivity.newList;
        // Clearing first means the result depends only on menuList and this call, not on earlier
        // hide or show calls.
        newList.clear();
        for (CommonMenuItem item : menuList) {
            if (item.getType().equals(EMMenu.Type2.BASE)) {
                newList.add(item);
            }
        }
        MelmezaWebViewActivity.getInstence().refresh();
    }

    // 显示右上角菜单
    public void showOptionMenu(final Context mContext, final CallbackContext callbackContext) {
        List<CommonMenuItem> menuList = MelmezaWebViewActivity.menuList;
        List<CommonMenuItem> newList = MelmezaWebViewActivity.newList;
        newList.clear();
        for (CommonMenuItem item : menuList) {
            newList.add(item);
        }
        MelmezaWebViewActivity.getInstence().refresh();
    }

    public void hideMenuItems(final Context mContext, JSONArray params, final CallbackContext callbackContext) throws JSONException {
        // The first argument must be a JSON array of menu codes; each entry is turned into a
        // string with toString before matching.
        JSONArray param = params.getJSONArray(0);
        List<CommonMenuItem> menuList = MelmezaWebViewActivity.menuList;
        List<CommonMenuItem> newList = MelmezaWebViewActivity.newList;
        newList.clear();
        List<String> menuCodeList = new ArrayList<>();
        for (int i = 0; i < param.length(); i++) {
            menuCodeList.add(param.get(i).toString());
        }
        for (CommonMenuItem menuItem : menuList) {
            if (menuItem.getType().equals(EMMenu.Type2.BASE)) {
                newList.add(menuItem);
                continue;
            }
            // Example: with non base items share and copy, a code list of [share] leaves copy plus
            // all base items.
            if (!menuCodeList.contains(menuItem.getCode())) {
                newList.add(menuItem);
            }
        }
        MelmezaWebViewActivity.getInstence().refresh();
    }

    public void showMenuItems(final Context mContext, JSONArray params, final CallbackContext callbackContext) throws JSONException {
        JSONArray param = params.getJSONArray(0);
        List<CommonMenuItem> menuList = MelmezaWebViewActivity.menuList;
        List<CommonMenuItem> newList = MelmezaWebViewActivity.newList;
        newList.clear();
        List<String> menuCodeList = new ArrayList<>();
        for (int i = 0; i < param.length(); i++) {
            menuCodeList.add(param.get(i).toString());
        }
        for (CommonMenuItem menuItem : menuList) {
            if (menuItem.getType().equals(EMMenu.Type2.BASE)) {
                newList.add(menuItem);
                continue;
            }
            // The reverse of hideMenuItems: with items share and copy and codes [share], only
            // share and the base items remain.
            if (menuCodeList.contains(menuItem.getCode())) {
                newList.add(menuItem);
            }
        }
        MelmezaWebViewActivity.getInstence().refresh();
    }


}
