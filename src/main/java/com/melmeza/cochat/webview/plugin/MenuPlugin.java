/*
 * Renders the web view's title bar from page parameters and routes menu taps back into the page's
 * JavaScript. renderMenu sets the title, then either shows a right side text bound to the first
 * menu's event, or shows the right image button that opens a top, center or bottom menu dialog.
 * Every tap calls window.rhCallback with 'menu:' plus the event name and a data object.
 * saveClickable keeps a static flag that applies to the current right text and to any text
 * rendered later.
 */
package com.melmeza.cochat.webview.plugin;

import android.view.View;
import android.widget.TextView;

import com.melmeza.R;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.log.EMLog;
import com.melmeza.cochat.dialog.CommonBottomMenuDialog;
import com.melmeza.cochat.dialog.CommonMenuDialog;
import com.melmeza.cochat.dialog.CommonTopRightMenuDialog;
import com.melmeza.cochat.webview.activity.MelmezaWebViewActivity;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;

/**
 * 顶部菜单
 */

public class MenuPlugin
  extends BasePluginImpl {

  public static MenuPlugin instance;//唯一实例
  private static final Object lock = new Object();//同步锁
  private static boolean isRightClickable = false;//右上文字是否可点击

  /**
   * 获取唯一实例
   */
  public static MenuPlugin instance() {
    if (instance != null) {
      return instance;
    }
    synchronized (lock) {//只锁创建实例动作
      if (instance != null) {
        return instance;
      }
      instance = new MenuPlugin();
    }
    return instance;
  }

  /**
   * 设置标题，并渲染右上角文字或菜单
   *
   * @param bean      参数
   */
  public void renderMenu(final MelmezaWebViewActivity activity, final Bean bean, final Type type, CallbackContext callbackContext) {
    EMLog.d("----", bean.toString());

    final TextView title = activity.findViewById(R.id.title);
    // The title view is changed only on the UI thread, and only when naviTitle is present.
    if (bean.isNotEmpty("naviTitle")) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          title.setText(bean.getStr("naviTitle"));
        }
      });
    }
    //显示文字
    final View rightBtn = activity.findViewById(com.melmeza.echat.R.id.right_image);
    rightText = (TextView) activity.findViewById(com.melmeza.echat.R.id.right_text);
    if (bean.isNotEmpty("rightContent")) {
      rightText.setVisibility(View.VISIBLE);
      rightBtn.setVisibility(View.GONE);
      try {
        rightText.setText(bean.getStr("rightContent"));
        List<Bean> listData = bean.getList("menus");
        // Only the first menu entry's eventName is bound to the text; other entries are not used
        // in this branch.
        final String action = listData.get(0).getStr("eventName");
        String menuData = bean.getStr("menus");
        // Drops the first and last character of the menus text; for an array text like
        // [{"eventName":"save"}] this leaves the single object, which becomes the callback's data
        // argument.
        final String data = menuData.substring(1, menuData.length() - 1);
        rightText.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            activity.evluateJs("window.rhCallback('menu:" + action + "', " + data + ");");
          }
        });
        // Uses the stored flag, so a saveClickable call made before this render still decides
        // colour and clickability.
        setRightTextColor(activity, isRightClickable);
        rightText.setClickable(isRightClickable);
      } catch (Exception e) {
      }
      // The text branch answers and returns, so the image button menu below is not built.
      callbackContext.success();
      return;
    } else {
      rightText.setVisibility(View.GONE);
      rightBtn.setVisibility(View.VISIBLE);
    }
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Without menus the image button is hidden and the callback is not answered.
        if (bean.isNotEmpty("menus")) {
          List<Bean> listData = bean.getList("menus");
          List<CommonMenuItem> menuItemList = new ArrayList<>();
          for (Bean b : listData) {
            // beanToMenu maps eventName to the code and title to the label; the original Bean is
            // kept as the item data.
            CommonMenuItem menuItem = MenuPlugin.this.beanToMenu(b);
            menuItem.setData(b);
            menuItemList.add(menuItem);
          }
          rightBtn.setVisibility(View.VISIBLE);
          switch (type) {
            case TOP:
              MenuPlugin.this.renderTopMenu(activity, rightBtn, menuItemList);
              break;
            case CENTER:
              MenuPlugin.this.renderCenterMenu(activity, rightBtn, menuItemList);
              break;
            case BOTTOM:
              MenuPlugin.this.renderBottomMenu(activity, rightBtn, menuItemList);
              break;
          }
          callbackContext.success();
        } else {
          rightBtn.setVisibility(View.GONE);
        }
      }
    });


  }

  /**
   * 设置右上文字是否可点击
   * */
  private TextView rightText;
  /**
   * The flag is static; rightText is only set once renderMenu has run, so before that only the
   * flag is stored.
   */
  public void saveClickable(MelmezaWebViewActivity activity,Bean bean){
    isRightClickable = bean.getBoolean("enable");
    if (rightText != null){
      rightText.setClickable(isRightClickable);
      setRightTextColor(activity,isRightClickable);
    }
  }

  private void setRightTextColor(MelmezaWebViewActivity activity,boolean isClick){
    // Red marks a clickable text and gray_9 a disabled one.
    if (isClick){
      rightText.setTextColor(activity.getResources().getColor(com.melmeza.echat.R.color.red));
    }else {
      rightText.setTextColor(activity.getResources().getColor(com.melmeza.echat.R.color.gray_9));
    }
  }

  private void renderCenterMenu(final MelmezaWebViewActivity activity, View clickView, final List<CommonMenuItem> menuItemList) {
    // A new dialog is built on each tap of clickView, using the item list captured at render time.
    clickView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        final CommonMenuDialog dialog = new CommonMenuDialog(activity, menuItemList);
        dialog.itemClick(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            CommonMenuItem menuItem = CommonMenuItem.class.cast(v.getTag());
            if (menuItem != null) {
              // The data argument is the item's original menu Bean.
              activity.evluateJs("javascript:window.rhCallback('menu:" + menuItem.getCode() + "', " + menuItem.getData() + ");");
            }
            dialog.dismiss();
          }
        });
      }
    });
  }

  private void renderBottomMenu(final MelmezaWebViewActivity activity, View clickView, final List<CommonMenuItem> menuItemList) {
    clickView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        final CommonBottomMenuDialog dialog = new CommonBottomMenuDialog(activity, menuItemList, null);
        dialog.itemClick(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            CommonMenuItem menuItem = CommonMenuItem.class.cast(v.getTag());
            if (menuItem != null) {
              activity.evluateJs("window.rhCallback('menu:" + menuItem.getCode() + "', " + menuItem.getData() + ");");
            }
            dialog.dismiss();
          }
        });
      }
    });
  }

  private void renderTopMenu(final MelmezaWebViewActivity activity, View clickView, final List<CommonMenuItem> menuItemList) {
    //点击图片弹出功能菜单
    final CommonTopRightMenuDialog dialog = new CommonTopRightMenuDialog(activity, clickView, clickView, menuItemList);
    dialog.itemClick(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        CommonMenuItem menuItem = (CommonMenuItem) v.getTag();
        if (menuItem != null) {
          // Here the data argument is rebuilt by menuToBean with only eventName and title, not the
          // item's full Bean.
          activity.evluateJs("javascript:window.rhCallback('menu:" + menuItem.getCode() + "', " + menuToBean(menuItem) + ");");
        }
        dialog.dismiss();
      }
    });
  }

  private Bean menuToBean(CommonMenuItem menuItem) {
    Bean bean = new Bean()
      .set("eventName", menuItem.getCode())
      .set("title", menuItem.getName());
    return bean;
  }

  private CommonMenuItem beanToMenu(Bean bean) {
    return CommonMenuItem.create(bean.getStr("eventName"), bean.getStr("title"));
  }

  /**
   * Chooses which dialog renderMenu attaches to the right image button.
   */
  public enum Type {TOP, CENTER, BOTTOM}

}
