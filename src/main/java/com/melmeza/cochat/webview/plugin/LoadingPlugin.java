/*
 * Shows a spinner dialog for the web page and hides it either on request or after a timeout.
 * startLoading stores the activity in a static field that showLoadingDlg and cancelLoadingDlg both
 * use to reach the UI thread, so it must run before either of them. The single dialog lives in
 * _loadingDlg: showing reuses it if present, and cancelling dismisses it and clears the field.
 */
package com.melmeza.cochat.webview.plugin;

import android.app.ProgressDialog;
import android.content.Context;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.webview.activity.MelmezaWebViewActivity;
import com.melmeza.echat.R;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;

public class LoadingPlugin
  extends BasePluginImpl {

  private static MelmezaWebViewActivity activity;
  private static LoadingPlugin _instance = new LoadingPlugin();
  protected static final Object lock = new Object();

  public static LoadingPlugin instance() {
    if (_instance != null) {
      return _instance;
    }
    synchronized (lock) {
      if (_instance != null) {
        return _instance;
      }
      _instance = new LoadingPlugin();
    }
    return _instance;
  }

  private ProgressDialog _loadingDlg = null;

  /**
   * 等待动画
   *
   * @param mActivity
   * @param bean 提示文字及超时时间（秒）
   */
  public void startLoading(MelmezaWebViewActivity mActivity, Bean bean, final CallbackContext callbackContext) {
    activity = mActivity;
    String msg = bean.getStr("text");
    showLoadingDlg(msg);

    int time = bean.getInt("timeout");
    // timeout is in seconds and 0 means 5; for example timeout 3 schedules the cancel after 3000
    // ms.
    time = time == 0 ? 5:time;
    // 计时器
    Timer timer = new Timer();
    // The TimerTask runs on the Timer's own thread; cancelLoadingDlg posts the dialog work back to
    // the UI thread.
    timer.schedule(new TimerTask() {

      @Override
      public void run() {
        cancelLoadingDlg();
      }
    }, time * 1000);
  }

  public void showLoadingDlg(final String msg) {

    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (_loadingDlg == null) {
          _loadingDlg = new ProgressDialog(activity);
          _loadingDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
          _loadingDlg.setIcon(R.drawable.ajax_loader);
          _loadingDlg.setCancelable(true);
        }

        // An empty text falls back to the localized please wait string.
        if (StringUtils.isNotEmpty(msg)) {
          _loadingDlg.setMessage(msg);
        } else {
          String lang = activity.getResources().getString(com.melmeza.base.R.string.please_wait);
          _loadingDlg.setMessage(lang);
        }

        if (!_loadingDlg.isShowing()) {
          // show can fail when the activity is going away, so the error is logged together with
          // isFinishing.
          try {
            _loadingDlg.show();
          } catch (Exception e) {
            EMLog.e("error", e.toString() + activity.isFinishing(), e);
          }
        }
      }
    });
  }

  /**
   * 停止等待动画
   *
   * @param activity
   * @param callbackContext
   */
  public void cancelLoading(Context activity, Bean bean, CallbackContext callbackContext) {
    // The page is answered before the dialog is removed.
    callbackContext.success();
    cancelLoadingDlg();
  }

  public void cancelLoadingDlg() {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (_loadingDlg != null) {
          _loadingDlg.cancel();
          _loadingDlg = null;
        }
      }
    });
  }



}
