/*
 * Opens TreeAcitivity from the web activity, with no data passed and no reply sent to the page.
 * Its instance is created lazily behind a lock on first use.
 */
package com.melmeza.cochat.webview.plugin;

import android.content.Context;
import android.content.Intent;

import com.melmeza.base.bean.Bean;
import com.melmeza.cochat.tree.activity.TreeAcitivity;
import com.melmeza.cochat.webview.activity.MelmezaWebViewActivity;

import org.apache.cordova.CallbackContext;

public class DicTreePlugin extends BasePluginImpl {
    public static DicTreePlugin instance;
    private static Object lock = new Object();

    /**
     * Checks the field before and after taking the lock, so concurrent first calls create only one
     * instance.
     */
    public static DicTreePlugin instance() {
        if (instance != null) {
            return instance;
        }
        synchronized (lock) {
            if (instance != null) {
                return instance;
            }
            instance = new DicTreePlugin();
        }
        return instance;
    }


    /**
     * context must be a MelmezaWebViewActivity, or the cast throws. Param and the callback are not
     * used.
     */
    public void getDicTree(Context context ,Bean Param , CallbackContext callbackContext){
        MelmezaWebViewActivity activity = (MelmezaWebViewActivity)context;
        activity.startActivity(new Intent(context,TreeAcitivity.class));
    }
}
