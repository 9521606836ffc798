/*
 * Opens ContentModifyActivity for result, carrying the page's text. It answers the page once
 * setContent is given the returned Intent. Both methods share the stored callback, so getContent
 * must come first.
 */
package com.melmeza.cochat.webview.plugin;

import android.content.Intent;

import com.melmeza.cochat.ui.activity.ContentModifyActivity;
import com.melmeza.cochat.webview.activity.MelmezaWebViewActivity;

import org.apache.cordova.CallbackContext;

public class ContentModifyPlugin extends BasePluginImpl {
    public static ContentModifyPlugin instance;
    private CallbackContext callbackContext;
    private static Object lock = new Object(); 

    public static ContentModifyPlugin instance() {
        if (instance != null) {
            return instance;
        }
        synchronized (lock) {
            if (instance != null) {
                return instance;
            }
            instance = new ContentModifyPlugin();
        }
        return instance;
    }


    /**
     * A second call replaces the stored callback, so only the latest page request is answered. The
     * result returns to context under REQUEST_CODE_CONTENT_MODIFY.
     */
    public void getContent(MelmezaWebViewActivity context ,String parambean , CallbackContext callback){
        this.callbackContext = callback;
        Intent intent = new Intent(context,ContentModifyActivity.class);
        intent.putExtra("KEY_INTENT_DATA", parambean);
        context.startActivityForResult(intent, MelmezaWebViewActivity.REQUEST_CODE_CONTENT_MODIFY);
    }

    /**
     * A null Intent replies with an empty string. If the extra is absent, getStringExtra yields
     * null, and that null is sent. Nothing is sent while no callback is stored.
     */
    public void setContent(Intent intent) {
        String content = "";
        if (intent != null) {
            content = intent.getStringExtra("KEY_INTENT_CONTENT");
        }
        if(callbackContext!=null){
            callbackContext.success(content);
        }
    }
}
