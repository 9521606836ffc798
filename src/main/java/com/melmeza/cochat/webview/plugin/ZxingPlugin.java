/*
 * Starts the barcode and QR scan screen for a Cordova call and later returns the scanned text to
 * that call. One shared instance is created lazily under a lock. The pending CallbackContext sits
 * in a static field: scanQRCode sets it and setCallBackStr reads it, so a scan must start before a
 * result can be delivered.
 */
package com.melmeza.cochat.webview.plugin;

import android.content.Context;
import android.content.Intent;

import com.melmeza.base.bean.Bean;
import com.melmeza.cochat.ui.activity.ScanActivity;
import com.melmeza.cochat.webview.activity.MelmezaWebViewActivity;

import org.apache.cordova.CallbackContext;

public class ZxingPlugin extends BasePluginImpl {

    private static Object lock = new Object();
    private static CallbackContext callbackContext = null;
    public static ZxingPlugin instance;

    public static ZxingPlugin instance() {
        if (instance != null) {
            return instance;
        }
        synchronized (lock) {
            if (instance != null) {
                return instance;
            }
            instance = new ZxingPlugin();
        }
        return instance;
    }

    /**
     * 扫描Qrcode Barcode
     *
     * @param bean
     * @param cbc
     */
    public void scanQRCode(Context context, Bean bean, CallbackContext cbc) {
        callbackContext = cbc;

        // The context is cast to MelmezaWebViewActivity, which starts the scan with request code
        // 10 so the result comes back to that activity.
        Intent intent = new Intent(context, ScanActivity.class);

        intent.putExtra("needResult", bean.getStr("needResult"));
        ((MelmezaWebViewActivity) context).startActivityForResult(intent, 10);
    }

    /**
     * Only the most recently stored callback receives the text, because each scan overwrites the
     * static field.
     */
    public void setCallBackStr(String bcodestr) {
        if (callbackContext != null) {
            callbackContext.success(bcodestr);
        }
    }
}
