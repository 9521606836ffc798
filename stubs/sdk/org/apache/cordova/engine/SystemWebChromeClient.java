// Stand-in for Cordova Android (org.apache.cordova.engine): passes the load progress of the system
// WebView on as the message "onProgressChanged" (an Integer 0-100).
package org.apache.cordova.engine;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Cordova's client also handles JavaScript dialogs, file choosing and geolocation prompts.
 */
public class SystemWebChromeClient extends WebChromeClient {

    protected final SystemWebViewEngine parentEngine;

    public SystemWebChromeClient(SystemWebViewEngine parentEngine) {
        this.parentEngine = parentEngine;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        parentEngine.pluginManager.postMessage("onProgressChanged", newProgress);
    }
}
