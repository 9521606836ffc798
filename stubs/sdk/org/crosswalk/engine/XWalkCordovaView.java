// Stand-in for Crosswalk's Cordova engine view (org.crosswalk.engine): Crosswalk is a native web
// engine not on this machine, so its view type is a system WebView here.
package org.crosswalk.engine;

import android.content.Context;
import android.webkit.WebView;

import org.apache.cordova.CordovaWebViewEngine;

public class XWalkCordovaView extends WebView implements CordovaWebViewEngine.EngineView {

    public XWalkCordovaView(Context context) {
        super(context);
    }
}
