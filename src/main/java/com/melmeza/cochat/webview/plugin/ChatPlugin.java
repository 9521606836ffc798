/*
 * Opens ChatActivity for a one-to-one or group conversation that the page asks for, through a
 * single eagerly created instance.
 */
package com.melmeza.cochat.webview.plugin;

import android.app.Activity;
import android.content.Intent;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.cochat.ui.activity.ChatActivity;

import org.apache.cordova.CallbackContext;

public class ChatPlugin extends BasePluginImpl {
    
    private static ChatPlugin _instance = new ChatPlugin();
    
    public static ChatPlugin instance() {
        return _instance;
    }
    
    
    /**
     * Fails with RuntimeException before any Intent is built if USER_CODE is empty. The code is
     * widened into a full id of user type, and USER_NAME is passed unchecked.
     */
    public void startUserChat(Activity webView, Bean param, CallbackContext callbackContext) {
        assertNotEmpty(param, "USER_CODE");
        Intent data = new Intent(webView, ChatActivity.class);
        data.putExtra("id", IDUtils.getFullId(param.getStr("USER_CODE"),IDUtils.IDType.TYPE_USER));

        data.putExtra("name", param.getStr("USER_NAME"));
        webView.startActivity(data);
    }
    
    
    /**
     * Does the same as startUserChat, but requires GROUP_CODE and builds a group-type id.
     */
    public void startGroupChat(Activity webView, Bean param, CallbackContext callbackContext) {
        assertNotEmpty(param, "GROUP_CODE");
        Intent data = new Intent(webView, ChatActivity.class);
        data.putExtra("id", IDUtils.getFullId(param.getStr("GROUP_CODE"),IDUtils.IDType.TYPE_GROUP));
        data.putExtra("name", param.getStr("GROUP_NAME"));
        webView.startActivity(data);
    }
}
