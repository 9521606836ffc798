/*
 * Reads and writes single values in one private SharedPreferences file through the app context, so
 * EchatAppUtil must have its context set before any call.
 */
package com.melmeza.base.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.melmeza.base.utils.EchatAppUtil;

/**
 * Device-wide settings kept in SharedPreferences; unlike KeyValueMgr they survive logout and
 * account switches (login type, keyboard height, push token, app version seen).
 */
public class SharedKeyValueMgr {

    private static final String PREFS_NAME = "echat_shared_key_value";

    private static SharedPreferences getPrefs() {
        return EchatAppUtil.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getValue(String key, String defaultValue) {
        return getPrefs().getString(key, defaultValue);
    }

    /**
     * A key must keep one type: reading an int from a key saved as a string throws
     * ClassCastException.
     */
    public static int getValue(String key, int defaultValue) {
        return getPrefs().getInt(key, defaultValue);
    }

    /**
     * A null value removes the key.
     */
    public static void saveValue(String key, CharSequence value) {
        // apply updates memory at once and writes to disk in the background, so a read right after
        // the call sees the new value.
        getPrefs().edit().putString(key, value == null ? null : value.toString()).apply();
    }

    public static void saveValue(String key, int value) {
        getPrefs().edit().putInt(key, value).apply();
    }
}
