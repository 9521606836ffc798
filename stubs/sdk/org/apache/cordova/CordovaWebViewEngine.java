// Stand-in for Cordova Android (org.apache.cordova): the web engine a CordovaWebView drives.
package org.apache.cordova;

import android.view.View;

public interface CordovaWebViewEngine {

    /** Marks the View an engine shows. */
    interface EngineView {
    }

    /**
     * Cordova's init also takes a client, resource API and message queue.
     */
    void init(CordovaWebView parentWebView, CordovaInterface cordova, PluginManager pluginManager);

    View getView();

    void loadUrl(String url, boolean clearNavigationStack);

    String getUrl();

    boolean canGoBack();

    void clearCache();

    ICordovaCookieManager getCookieManager();

    /** Runs a script in the page (from any thread). */
    void evaluateJavascript(String js);
}
