/*
 * Writes into the process-wide CookieManager: cookies are accepted first, the line is stored for
 * the URL, and flush then writes the store to disk so later loads see it.
 */
package com.melmeza.cochat.webview.activity;

import android.content.Context;
import android.webkit.CookieManager;

/**
 * Copies the app's session cookies into the web view's cookie store.
 */
public class CookiesTools {

    /** cookie is one "name=value; domain=..." line, stored for url. */
    public static void setCookies(Context context, String url, String cookie) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(url, cookie);
        cookieManager.flush();
    }
}
