// Stand-in for Cordova Android (org.apache.cordova.engine): the engine over android.webkit.WebView;
// JavaScript reaches the plugins through the object "_cordovaNative" and its exec(service, action,
// callbackId, argsJson).
package org.apache.cordova.engine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.ICordovaCookieManager;
import org.apache.cordova.PluginManager;

public class SystemWebViewEngine implements CordovaWebViewEngine {

    protected final SystemWebView webView;
    protected CordovaPreferences preferences;
    protected CordovaWebView parentWebView;
    protected CordovaInterface cordova;
    protected PluginManager pluginManager;
    /** Set by loadUrl(url, true): the history is cleared once that page has loaded. */
    boolean clearHistoryWhenLoaded;

    public SystemWebViewEngine(Context context, CordovaPreferences preferences) {
        this(new SystemWebView(context), preferences);
    }

    public SystemWebViewEngine(SystemWebView webView) {
        this(webView, null);
    }

    public SystemWebViewEngine(SystemWebView webView, CordovaPreferences preferences) {
        this.webView = webView;
        this.preferences = preferences;
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public void init(CordovaWebView parentWebView, CordovaInterface cordova, PluginManager pluginManager) {
        this.parentWebView = parentWebView;
        this.cordova = cordova;
        this.pluginManager = pluginManager;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Clients the activity set while placing the view (createViews) are kept.
        if (webView.viewClient == null) {
            webView.setWebViewClient(new SystemWebViewClient(this));
        }
        if (webView.chromeClient == null) {
            webView.setWebChromeClient(new SystemWebChromeClient(this));
        }
        // Cordova's exposed exec also takes and checks a bridge secret and returns a string, and
        // the object also offers retrieveJsMessages and setNativeToJsBridgeMode; here exec only
        // forwards to the plugin manager.
        webView.addJavascriptInterface(new ExposedJsApi(pluginManager), "_cordovaNative");
    }

    @Override
    public View getView() {
        return webView;
    }

    @Override
    public void loadUrl(String url, boolean clearNavigationStack) {
        clearHistoryWhenLoaded = clearNavigationStack;
        webView.loadUrl(url);
    }

    @Override
    public String getUrl() {
        return webView.getUrl();
    }

    @Override
    public boolean canGoBack() {
        return webView.canGoBack();
    }

    @Override
    public void clearCache() {
        webView.clearCache(true);
    }

    @Override
    public ICordovaCookieManager getCookieManager() {
        return new ICordovaCookieManager() {
            @Override
            public String getCookie(String url) {
                return CookieManager.getInstance().getCookie(url);
            }
        };
    }

    @Override
    public void evaluateJavascript(final String js) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(js, null);
            }
        });
    }

    /** The object the page calls; exec runs on the JavaScript bridge thread. */
    static class ExposedJsApi {
        private final PluginManager pluginManager;

        ExposedJsApi(PluginManager pluginManager) {
            this.pluginManager = pluginManager;
        }

        @JavascriptInterface
        public void exec(String service, String action, String callbackId, String arguments) {
            pluginManager.exec(service, action, callbackId, arguments);
        }
    }
}
