// Stand-in for Cordova Android (org.apache.cordova): the web view of a Cordova activity — it drives
// its engine, owns the PluginManager and hands plugin answers back to the page.
package org.apache.cordova;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import java.util.List;
import java.util.Map;

/**
 * Here one class drives the engine; in Cordova Android, CordovaWebView is an interface and
 * CordovaWebViewImpl does this work.
 */
public class CordovaWebView {

    private static final String TAG = "CordovaWebView";

    private final CordovaWebViewEngine engine;
    private CordovaInterface cordova;
    private CordovaPreferences preferences;
    private PluginManager pluginManager;

    public CordovaWebView(CordovaWebViewEngine engine) {
        this.engine = engine;
    }

    public void init(CordovaInterface cordova, List<PluginEntry> pluginEntries, CordovaPreferences preferences) {
        this.cordova = cordova;
        this.preferences = preferences;
        pluginManager = new PluginManager(this, cordova, pluginEntries);
        engine.init(this, cordova, pluginManager);
        pluginManager.init();
    }

    public View getView() {
        return engine.getView();
    }

    public CordovaWebViewEngine getEngine() {
        return engine;
    }

    public CordovaPreferences getPreferences() {
        return preferences;
    }

    public ICordovaCookieManager getCookieManager() {
        return engine.getCookieManager();
    }

    public void loadUrl(String url) {
        if (url.startsWith("javascript:") || pluginManager.shouldAllowNavigation(url)) {
            engine.loadUrl(url, false);
        } else {
            Log.w(TAG, "navigation refused: " + url);
        }
    }

    /**
     * Shows url here, or (openExternal) in the app the system picks for it. params is not used.
     */
    public void showWebPage(String url, boolean openExternal, boolean clearHistory, Map<String, Object> params) {
        if (!openExternal) {
            if (pluginManager.shouldAllowNavigation(url)) {
                engine.loadUrl(url, clearHistory);
                return;
            }
            Log.w(TAG, "showWebPage refused: " + url);
            return;
        }
        if (!pluginManager.shouldOpenExternalUrl(url)) {
            Log.w(TAG, "external url refused: " + url);
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            cordova.getActivity().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no app for " + url, e);
        }
    }

    public void clearCache() {
        engine.clearCache();
    }

    public String getUrl() {
        return engine.getUrl();
    }

    public boolean canGoBack() {
        return engine.canGoBack();
    }

    /** Runs a script in the page; used for the answers of plugins. */
    public void sendJavascript(String js) {
        // The script goes straight to the engine; Cordova's sendJavascript instead queues it on
        // its native-to-JavaScript message queue.
        engine.evaluateJavascript(js);
    }
}
