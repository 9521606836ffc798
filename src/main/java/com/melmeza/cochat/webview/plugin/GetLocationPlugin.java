/*
 * Opens the map picker activity for the web page and later hands the chosen point back as one text
 * string. GetLocation keeps the callback in a static field and starts the picker with request code
 * location. setLocation reads latitude, longitude and address from the result Intent and answers
 * that callback.
 */
package com.melmeza.cochat.webview.plugin;

import android.content.Context;
import android.content.Intent;

import com.melmeza.base.bean.Bean;
import com.melmeza.cochat.gaodemap.activity.GaoDeMapActivity;
import com.melmeza.cochat.webview.activity.MelmezaWebViewActivity;

import org.apache.cordova.CallbackContext;

public class GetLocationPlugin extends BasePluginImpl{
    public static  GetLocationPlugin instance;
    private static Object lock = new Object();
    public static int location=23;
    /**
     * Static, so only the latest GetLocation caller receives a result; it stays null until
     * GetLocation has run, and setLocation does nothing before then.
     */
    private  static  CallbackContext callback=null;
    public static GetLocationPlugin instance() {
        if (instance != null) {
            return instance;
        }
        synchronized (lock) {
            if (instance != null) {
                return instance;
            }
            instance = new GetLocationPlugin();
        }
        return instance;
    }

    /**
     * The context must be a MelmezaWebViewActivity, or the cast throws.
     */
    public void GetLocation(final Context mContext, Bean bean, final CallbackContext callbackContext) {
        callback=callbackContext;
        Intent intent = new Intent(mContext, GaoDeMapActivity.class);
        ((MelmezaWebViewActivity) mContext).startActivityForResult(intent, location);
    }

    public void setLocation(Intent data){
        // Missing extras read as 0.0, so a result without coordinates still produces a string.
        double glat = data.getDoubleExtra(GaoDeMapActivity.KEY_LATITUDE, 0.0);
        double glng = data.getDoubleExtra(GaoDeMapActivity.KEY_LONGITUDE, 0.0);
        String gaddress = data.getStringExtra(GaoDeMapActivity.KEY_ADDRESS);
        if (callback!=null)
            callback.success("经度：" + glat + ";纬度：" + glng + ";地点：" + gaddress);
    }
}
