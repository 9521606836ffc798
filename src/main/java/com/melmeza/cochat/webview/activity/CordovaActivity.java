/*
 * Runs a Cordova web view inside a BaseActivity. onCreate reads config.xml before the parent's
 * onCreate, then builds cordovaInterface, which routes plugin messages to onMessage. The web view
 * is not created until the first loadUrl, which calls init: engine from the "webview" preference,
 * createViews to place it, then appView.init with the plugins and preferences. Subclasses can
 * change placement through createViews and page handling through onMessage and onReceivedError.
 */
package com.melmeza.cochat.webview.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.melmeza.cochat.ui.activity.BaseActivity;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONObject;

/**
 * Hosts a Cordova web view: config (preferences, launch url, plugins) from config.xml, the web view
 * made on the first loadUrl, page events and errors through onMessage.
 */
public class CordovaActivity extends BaseActivity {
    public static String TAG = "CordovaActivity";

    protected CordovaWebView appView;
    protected CordovaPreferences preferences;
    protected String launchUrl;
    protected ArrayList<PluginEntry> pluginEntries;
    protected CordovaInterface cordovaInterface;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Before super.onCreate, so preferences, launchUrl and pluginEntries are already set while
        // the rest of creation runs.
        loadConfig();
        super.onCreate(savedInstanceState);
        cordovaInterface = new CordovaInterface() {
            @Override
            public android.app.Activity getActivity() {
                return CordovaActivity.this;
            }

            @Override
            public Object onMessage(String id, Object data) {
                return CordovaActivity.this.onMessage(id, data);
            }
        };
    }

    protected void loadConfig() {
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(this);
        preferences = parser.getPreferences();
        // The starting intent's extras are laid over the config.xml preferences.
        preferences.setPreferencesBundle(getIntent().getExtras());
        launchUrl = parser.getLaunchUrl();
        pluginEntries = parser.getPluginEntries();
    }

    /** Makes the web view, lets the subclass place it, then starts its plugins. */
    protected void init() {
        // The order matters: createViews needs appView to exist, and the plugins start only after
        // the view is placed.
        appView = new CordovaWebView(makeWebViewEngine());
        createViews();
        appView.init(cordovaInterface, pluginEntries, preferences);
    }

    /** The engine class comes from the "webview" preference; the system WebView engine without it. */
    protected CordovaWebViewEngine makeWebViewEngine() {
        // Any class named here must have a public (Context, CordovaPreferences) constructor.
        String className = preferences.getString("webview", SystemWebViewEngine.class.getName());
        try {
            Class<?> engineClass = Class.forName(className);
            Constructor<?> constructor = engineClass.getConstructor(android.content.Context.class, CordovaPreferences.class);
            return (CordovaWebViewEngine) constructor.newInstance(this, preferences);
        } catch (Exception e) {
            // Any failure to make the engine stops the activity with an exception rather than
            // falling back to another engine.
            throw new IllegalStateException("Failed to create webview engine " + className, e);
        }
    }

    protected void createViews() {
        View webView = appView.getView();
        webView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(webView);
        // Focus goes to the web view, so the page receives key input.
        webView.requestFocusFromTouch();
    }

    public void loadUrl(String url) {
        // The first call builds the web view; later calls reuse it.
        if (appView == null) {
            init();
        }
        appView.loadUrl(url);
    }

    /** Page events the plugins left: "onReceivedError" (JSONObject errorCode/description/url), "exit". */
    public Object onMessage(String id, Object data) {
        if ("onReceivedError".equals(id)) {
            // data must be a JSONObject for this id; missing fields read as 0 or "".
            JSONObject d = (JSONObject) data;
            onReceivedError(d.optInt("errorCode"), d.optString("description"), d.optString("url"));
        } else if ("exit".equals(id)) {
            finish();
        }
        // Always null, whatever the id.
        return null;
    }

    /** Shows the "errorUrl" page when config names one, else the error text. */
    public void onReceivedError(int errorCode, String description, String failingUrl) {
        final String errorUrl = preferences.getString("errorUrl", null);
        // When the failing URL is the error page itself, the text is shown instead, so a broken
        // error page cannot load itself over and over; without a web view the text is shown as
        // well.
        if (errorUrl != null && !failingUrl.equals(errorUrl) && appView != null) {
            appView.showWebPage(errorUrl, false, true, null);
        } else {
            showShortMsg(description);
        }
    }
}
