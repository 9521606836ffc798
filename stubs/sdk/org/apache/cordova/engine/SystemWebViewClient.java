// Stand-in for Cordova Android (org.apache.cordova.engine): passes page events of the system
// WebView to the plugins and the activity (onPageStarted, onPageFinished, onReceivedError) and lets
// the plugins take over navigations and refuse requests.
package org.apache.cordova.engine;

import android.graphics.Bitmap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;

/**
 * Cordova's client also handles HTTP auth, client certificates and SSL errors, and remaps request
 * URLs through its resource API.
 */
public class SystemWebViewClient extends WebViewClient {

    protected final SystemWebViewEngine parentEngine;

    public SystemWebViewClient(SystemWebViewEngine parentEngine) {
        this.parentEngine = parentEngine;
    }

    /**
     * Cordova hands this choice to the engine's client (onNavigationAttempt) instead of asking the
     * plugin manager here.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (parentEngine.pluginManager.onOverrideUrlLoading(url)) {
            return true;
        }
        if (parentEngine.pluginManager.shouldAllowNavigation(url)) {
            return false;
        }
        parentEngine.parentWebView.showWebPage(url, true, false, null);
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        parentEngine.pluginManager.postMessage("onPageStarted", url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (parentEngine.clearHistoryWhenLoaded) {
            parentEngine.clearHistoryWhenLoaded = false;
            view.clearHistory();
        }
        parentEngine.pluginManager.postMessage("onPageFinished", url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        JSONObject data = new JSONObject();
        try {
            data.put("errorCode", errorCode);
            data.put("description", description);
            data.put("url", failingUrl);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        parentEngine.pluginManager.postMessage("onReceivedError", data);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if (!parentEngine.pluginManager.shouldAllowRequest(url)) {
            return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
        }
        return null;
    }
}
