/*
 * Bridge plugin that opens the full-screen image viewer from a web page. instance() gives a lazily
 * created shared object. PreviewImage copies the "urls" list into a String array, parses
 * "currentIndex" as the starting page and starts ImageViewActivity in DEFAULT mode. The context
 * must be a MelmezaWebViewActivity, or the cast throws.
 */
package com.melmeza.cochat.ui.activity;

import android.content.Context;
import android.content.Intent;

import com.melmeza.base.bean.Bean;
import com.melmeza.cochat.webview.activity.MelmezaWebViewActivity;
import com.melmeza.cochat.webview.plugin.BasePluginImpl;

import org.apache.cordova.CallbackContext;

public class PreviewImagePlugin extends BasePluginImpl {


    public static PreviewImagePlugin instance;
    private static Object lock = new Object();  //加锁处理

    /**
     * Double-checked creation: the first check avoids the lock, and the second, inside the lock,
     * keeps two racing threads from each creating an instance.
     */
    public static PreviewImagePlugin instance() {
        if (instance != null) {
            return instance;
        }
        synchronized (lock) {
            if (instance != null) {
                return instance;
            }
            instance = new PreviewImagePlugin();
        }
        return instance;
    }


    public void PreviewImage(Context context, Bean param, CallbackContext callbackContext) {
        Intent imgViewIntent = new Intent(context, ImageViewActivity.class);
        // Every element of "urls" must be a String or the cast fails; "currentIndex" must parse as
        // an int or parseInt throws NumberFormatException.
        String[] ss = new String[param.getList("urls").size()];
        for (int i = 0; i < param.getList("urls").size(); i++) {
            ss[i] = (String) param.getList("urls").get(i);
        }
        imgViewIntent.putExtra("FILE_URL", ss);
        imgViewIntent.putExtra("INDEX", Integer.parseInt(param.getStr("currentIndex")));
        imgViewIntent.putExtra("IMAGE_PARAM_TYPE_KEY", ImageViewActivity.IMAGE_PARAM_TYPE.DEFAULT);
        MelmezaWebViewActivity activity = (MelmezaWebViewActivity) context;
        activity.startActivity(imgViewIntent);
    }
}
