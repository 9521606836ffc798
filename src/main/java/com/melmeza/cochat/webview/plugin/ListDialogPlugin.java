/*
 * Shows a list dialog built from the page's data strings and answers the callback with the string
 * the user picks.
 */
package com.melmeza.cochat.webview.plugin;

import android.content.Context;
import android.view.View;

import com.melmeza.base.bean.Bean;
import com.melmeza.cochat.dialog.CommonMenuDialog;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;

public class ListDialogPlugin extends BasePluginImpl {

  private static ListDialogPlugin _instance = new ListDialogPlugin();

  public static ListDialogPlugin instance() {
    return _instance;
  }

  public ListDialogPlugin() {
  }


  // 弹出列表对话框，回调所选中的那一项
  public void alertListDialog(Context context, Bean bean, final CallbackContext callback) {
    assertNotEmpty(bean,"data");
    final List<String> listStr = bean.getList("data");
    List<CommonMenuItem> list = new ArrayList<>();
    for (String s : listStr) {
      // Each string is both the code and the label of its item, which lets the click handler map
      // the item back to its string.
      list.add(CommonMenuItem.create(s, s));
    }
    // context must be a BaseActivity or this cast throws.
    final CommonMenuDialog commonMenuDialog = new CommonMenuDialog((BaseActivity) context, list);
    commonMenuDialog.itemClick(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        commonMenuDialog.dismiss();
        CommonMenuItem commonMenuItem = (CommonMenuItem) v.getTag();
        // The first equal string is returned, so duplicates in data give the same answer.
        for (String s : listStr) {
          if (s.equals(commonMenuItem.getCode())) {
            callback.success(s);
            break;
          }
        }
      }
    });
  }
}
