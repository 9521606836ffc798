// Stand-in for Cordova Android (org.apache.cordova): keeps the plugins named in config.xml, routes
// exec(service, action, callbackId, args) to the one named by service, and passes page events on.
package org.apache.cordova;

import android.util.Log;

import org.json.JSONArray;

import java.util.Collection;
import java.util.LinkedHashMap;

public class PluginManager {

    private static final String TAG = "PluginManager";

    private final LinkedHashMap<String, PluginEntry> entries = new LinkedHashMap<String, PluginEntry>();
    private final LinkedHashMap<String, CordovaPlugin> plugins = new LinkedHashMap<String, CordovaPlugin>();
    private final CordovaWebView app;
    private final CordovaInterface ctx;

    public PluginManager(CordovaWebView app, CordovaInterface ctx, Collection<PluginEntry> pluginEntries) {
        this.app = app;
        this.ctx = ctx;
        if (pluginEntries != null) {
            for (PluginEntry entry : pluginEntries) {
                entries.put(entry.service, entry);
            }
        }
    }

    /** Makes the plugins marked onload. */
    public void init() {
        for (PluginEntry entry : entries.values()) {
            if (entry.onload) {
                getPlugin(entry.service);
            }
        }
    }

    /** The plugin of a service, made on first use; null when the service or its class is unknown. */
    private synchronized CordovaPlugin getPlugin(String service) {
        CordovaPlugin plugin = plugins.get(service);
        if (plugin != null) {
            return plugin;
        }
        PluginEntry entry = entries.get(service);
        if (entry == null) {
            return null;
        }
        try {
            plugin = (CordovaPlugin) Class.forName(entry.pluginClass).newInstance();
        } catch (Exception e) {
            Log.e(TAG, "cannot make plugin " + entry.pluginClass, e);
            return null;
        } catch (LinkageError e) {
            Log.e(TAG, "cannot make plugin " + entry.pluginClass, e);
            return null;
        }
        // Cordova's privateInitialize also takes the service name, the web view and the
        // preferences; this stub passes only the interface.
        plugin.privateInitialize(ctx);
        plugins.put(service, plugin);
        return plugin;
    }

    public void exec(String service, String action, String callbackId, String rawArgs) {
        CallbackContext callbackContext = new CallbackContext(callbackId, app);
        CordovaPlugin plugin = getPlugin(service);
        if (plugin == null) {
            // Cordova answers these cases with a PluginResult status such as
            // CLASS_NOT_FOUND_EXCEPTION or INVALID_ACTION, not with an error message.
            callbackContext.error("Class not found: " + service);
            return;
        }
        try {
            JSONArray args = new JSONArray(rawArgs == null || rawArgs.length() == 0 ? "[]" : rawArgs);
            if (!plugin.execute(action, args, callbackContext)) {
                callbackContext.error("Invalid action: " + action);
            }
        } catch (Exception e) {
            Log.e(TAG, "exec " + service + "." + action, e);
            callbackContext.error(String.valueOf(e.getMessage()));
        }
    }

    /** Offers a page event to the plugins, then to the activity. */
    public Object postMessage(String id, Object data) {
        for (CordovaPlugin plugin : loadedPlugins()) {
            Object answer = plugin.onMessage(id, data);
            if (answer != null) {
                return answer;
            }
        }
        return ctx.onMessage(id, data);
    }

    public boolean onOverrideUrlLoading(String url) {
        for (CordovaPlugin plugin : loadedPlugins()) {
            if (plugin.onOverrideUrlLoading(url)) {
                return true;
            }
        }
        return false;
    }

    /** A plugin's answer wins; without one, web and local pages are allowed. */
    public boolean shouldAllowNavigation(String url) {
        for (CordovaPlugin plugin : loadedPlugins()) {
            Boolean answer = plugin.shouldAllowNavigation(url);
            if (answer != null) {
                return answer;
            }
        }
        // When no plugin answers, Cordova's default allows only local file pages; this stub allows
        // web pages too.
        return isWebOrLocal(url);
    }

    /** A plugin's answer wins; without one, web, local and data requests are allowed. */
    public boolean shouldAllowRequest(String url) {
        for (CordovaPlugin plugin : loadedPlugins()) {
            Boolean answer = plugin.shouldAllowRequest(url);
            if (answer != null) {
                return answer;
            }
        }
        return isWebOrLocal(url) || url.startsWith("data:");
    }

    /** A plugin's answer wins; without one, only web addresses go to another app. */
    public boolean shouldOpenExternalUrl(String url) {
        for (CordovaPlugin plugin : loadedPlugins()) {
            Boolean answer = plugin.shouldOpenExternalUrl(url);
            if (answer != null) {
                return answer;
            }
        }
        // When no plugin answers, Cordova refuses external URLs; this stub lets http and https
        // through.
        return url.startsWith("http://") || url.startsWith("https://");
    }

    private synchronized CordovaPlugin[] loadedPlugins() {
        return plugins.values().toArray(new CordovaPlugin[0]);
    }

    private static boolean isWebOrLocal(String url) {
        return url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://")
                || url.startsWith("about:") || url.startsWith("javascript:");
    }
}
