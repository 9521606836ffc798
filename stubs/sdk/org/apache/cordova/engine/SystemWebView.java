// Stand-in for Cordova Android (org.apache.cordova.engine): the android.webkit.WebView the system
// engine shows.
package org.apache.cordova.engine;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.cordova.CordovaWebViewEngine;

/**
 * Cordova's view also routes key events, such as back, to the engine's client.
 */
public class SystemWebView extends WebView implements CordovaWebViewEngine.EngineView {
    WebViewClient viewClient;
    WebChromeClient chromeClient;

    public SystemWebView(Context context) {
        this(context, null);
    }

    public SystemWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        viewClient = client;
        super.setWebViewClient(client);
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        chromeClient = client;
        super.setWebChromeClient(client);
    }
}
