// Stand-in for Cordova Android (org.apache.cordova): the <preference> values of config.xml,
// overridden by the extras of the starting Intent.
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CordovaPreferences {

    private final HashMap<String, String> prefs = new HashMap<String, String>();
    private Bundle preferencesBundleExtras;

    public void setPreferencesBundle(Bundle extras) {
        preferencesBundleExtras = extras;
    }

    public void set(String name, String value) {
        prefs.put(name.toLowerCase(Locale.ENGLISH), value);
    }

    public boolean contains(String name) {
        return getString(name, null) != null;
    }

    public String getString(String name, String defaultValue) {
        // Intent extras win over config.xml here, unlike Cordova, which reads config.xml first and
        // falls back to the extras.
        if (preferencesBundleExtras != null) {
            Object extra = preferencesBundleExtras.get(name);
            if (extra == null) {
                extra = preferencesBundleExtras.get(name.toLowerCase(Locale.ENGLISH));
            }
            if (extra != null) {
                return extra.toString();
            }
        }
        String value = prefs.get(name.toLowerCase(Locale.ENGLISH));
        return value != null ? value : defaultValue;
    }

    /** Reads decimal, 0x hex and #RRGGBB / #AARRGGBB colours. */
    public int getInteger(String name, int defaultValue) {
        String value = getString(name, null);
        if (value == null) {
            return defaultValue;
        }
        value = value.trim();
        if (value.startsWith("#")) {
            value = "0x" + value.substring(1);
        }
        try {
            return Long.decode(value).intValue();
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** Puts every config.xml preference into the activity's Intent as a string extra. */
    public void copyIntoIntentExtras(Activity action) {
        Intent intent = action.getIntent();
        for (Map.Entry<String, String> entry : prefs.entrySet()) {
            if (!intent.hasExtra(entry.getKey())) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
        }
    }
}
