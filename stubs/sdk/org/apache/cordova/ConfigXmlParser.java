// Stand-in for Cordova Android (org.apache.cordova): reads res/xml/config.xml — <content src>,
// <preference name value> and <feature name><param name="android-package" value>[<param name="onload">].
package org.apache.cordova;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;

public class ConfigXmlParser {

    private static final String ASSET_WWW = "file:///android_asset/www/";

    private String launchUrl = ASSET_WWW + "index.html";
    private final CordovaPreferences prefs = new CordovaPreferences();
    private final ArrayList<PluginEntry> pluginEntries = new ArrayList<PluginEntry>();

    public CordovaPreferences getPreferences() {
        return prefs;
    }

    public ArrayList<PluginEntry> getPluginEntries() {
        return pluginEntries;
    }

    public String getLaunchUrl() {
        return launchUrl;
    }

    public void parse(Context action) {
        int id = action.getResources().getIdentifier("config", "xml", action.getClass().getPackage().getName());
        if (id == 0) {
            id = action.getResources().getIdentifier("config", "xml", action.getPackageName());
            if (id == 0) {
                return;
            }
        }
        XmlResourceParser xml = action.getResources().getXml(id);
        try {
            parse(xml);
        } finally {
            xml.close();
        }
    }

    private void parse(XmlPullParser xml) {
        String service = null;
        String pluginClass = null;
        boolean onload = false;
        try {
            int eventType = xml.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String tag = xml.getName();
                if (eventType == XmlPullParser.START_TAG) {
                    if ("feature".equals(tag)) {
                        service = xml.getAttributeValue(null, "name");
                        pluginClass = null;
                        onload = false;
                    } else if ("param".equals(tag) && service != null) {
                        String name = xml.getAttributeValue(null, "name");
                        String value = xml.getAttributeValue(null, "value");
                        if ("android-package".equals(name)) {
                            pluginClass = value;
                        } else if ("onload".equals(name)) {
                            onload = "true".equals(value);
                        }
                    } else if ("preference".equals(tag)) {
                        prefs.set(xml.getAttributeValue(null, "name"), xml.getAttributeValue(null, "value"));
                    } else if ("content".equals(tag)) {
                        String src = xml.getAttributeValue(null, "src");
                        if (src != null) {
                            launchUrl = src.contains(":") ? src : ASSET_WWW + src;
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG && "feature".equals(tag)) {
                    if (pluginClass != null) {
                        pluginEntries.add(new PluginEntry(service, pluginClass, onload));
                    }
                    service = null;
                }
                eventType = xml.next();
            }
        } catch (XmlPullParserException e) {
            // A malformed config.xml throws here, unlike Cordova, which prints the stack trace and
            // keeps what it had read.
            throw new IllegalStateException("config.xml", e);
        } catch (IOException e) {
            throw new IllegalStateException("config.xml", e);
        }
    }
}
