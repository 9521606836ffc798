/*
 * Wraps Cordova's system engine URL loading so that every page request carries extra HTTP headers.
 * X-DEVICE-NAME with the device UUID is always sent. X-XSRF-TOKEN is added only when the URL's
 * host matches the configured HTTP server's host, ignoring case.
 */
package com.melmeza.cochat.webview.activity;

import android.content.Context;

import com.melmeza.base.services.ServiceContext;
import com.melmeza.function.em.DemoHXSDKHelper;
import com.melmeza.function.news.utils.LogUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

public class SysWebViewEngine extends SystemWebViewEngine {

    public SysWebViewEngine(Context context, CordovaPreferences preferences) {
        super(context, preferences);

    }

    public SysWebViewEngine(SystemWebView webView) {
        super(webView);

    }

    @Override
    public void loadUrl(String url, boolean clearNavigationStack) {
        LogUtil.i("WebEngine","--url="+url);
        Map<String, String> extraHeaders = new HashMap<String, String>();
        // This is null if the server address cannot be parsed or has no host, and then no URL
        // counts as the server's.
        String serverHost = hostOf(String.valueOf(ServiceContext.getHttpServer()));
        boolean serverUrl = false;
        try {
            URI cookieUri = new URI(url);
            // Relative URLs, URLs without a host, and URLs that fail to parse get no token.
            if (cookieUri.getHost() != null) {
                serverUrl = cookieUri.getHost().equalsIgnoreCase(serverHost);
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        extraHeaders.put("X-DEVICE-NAME", ServiceContext.getUUID());
        if (serverUrl) {
            extraHeaders.put("X-XSRF-TOKEN", DemoHXSDKHelper.getInstance().getToken());
        }
        // Always loads through the headers overload; clearNavigationStack is not used here.
        webView.loadUrl(url, extraHeaders);    }

    /**
     * Returns null for a syntax error or an address with no host part.
     */
    private static String hostOf(String address) {
        try {
            return new URI(address).getHost();
        } catch (URISyntaxException e) {
            return null;
        }
    }
}
