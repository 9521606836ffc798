// Stand-in for Cordova Android (org.apache.cordova): one <feature> of config.xml.
package org.apache.cordova;

public class PluginEntry {

    /** The name JavaScript calls the plugin by. */
    public final String service;
    /** The class that does the work, made on first use (or at start when onload). */
    public final String pluginClass;
    /**
     * Cordova's entry can also hold a ready-made plugin instance.
     */
    public final boolean onload;

    public PluginEntry(String service, String pluginClass, boolean onload) {
        this.service = service;
        this.pluginClass = pluginClass;
        this.onload = onload;
    }
}
