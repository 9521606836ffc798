/*
 * Keeps string settings in a key/value table and mirrors them in a ConcurrentHashMap, so reads do
 * not hit the database. Every public read and write first checks that the mirror came from the
 * current DbOpenHelper instance and reloads it if not. Writes go to the table before the mirror,
 * so a write that throws leaves the mirror unchanged.
 */
package com.melmeza.base.services;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.db.DbOpenHelper;
import com.melmeza.base.db.KeyValueDao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Settings and sync watermarks of the app, kept in the database's key/value table (KeyValueDao) and
 * cached in memory. The cache is loaded on first use and again whenever the database is a new one
 * (after a wipe); init() reloads it (after login). An absent key reads as "" (or the given
 * default).
 */
public class KeyValueMgr {

    /** Voice playback through the earpiece: "1" on, "2" off. */
    public static final String HEAD_PHONE_MODEL = "HEAD_PHONE_MODEL";
    /** Gesture password, and whether gesture unlock is switched on. */
    public static final String shoushi_mima = "shoushi_mima";
    public static final String switch_shoushi_mima = "switch_shoushi_mima";
    public static final String FRIENDS_SORT_TYPE = "FRIENDS_SORT_TYPE";
    public static final String FRIEND_NOT_VALIDATE = "FRIEND_NOT_VALIDATE";
    public static final String NEW_FRIENDS_NOTIFY_MSG = "NEW_FRIENDS_NOTIFY_MSG";
    public static final String USER_GOOD_FRIENDS = "USER_GOOD_FRIENDS";
    /** Login answer parts kept for the next start. */
    public static final String CONF_VARS = "CONF_VARS";
    public static final String ORG_VARS = "ORG_VARS";
    public static final String LAST_LOGIN_TIME = "LAST_LOGIN_TIME";
    public static final String VERSION_DETIL = "VERSION_DETIL";
    /** Last-modified watermarks of the incremental syncs; the names are also the request fields. */
    public static final String FRIENDS_LASTMODIFIED = "FRIENDS_LASTMODIFIED";
    public static final String GROUPS_LASTMODIFIED = "GROUPS_LASTMODIFIED";
    public static final String MOMENTS_LASTMODIFIED = "MOMENTS_LASTMODIFIED";
    public static final String ORG_ADDR_LASTMODIFIED = "ORG_ADDR_LASTMODIFIED";
    public static final String ORG_ADDR_STRATEGY = "ORG_ADDR_STRATEGY";
    public static final String COMMEN_LASTMODIFIED = "COMMEN_LASTMODIFIED";
    public static final String TAG_LASTMODIFIED = "TAG_LASTMODIFIED";
    public static final String TAG_VERSION = "TAG_VERSION";
    /** Subscribed apps marker, dropped when the subscriptions are reloaded. */
    public static final String yingji2704 = "yingji2704";

    /**
     * ConcurrentHashMap refuses null values, which is why saveValue stores a null value as "".
     */
    private static final Map<String, String> cache = new ConcurrentHashMap<String, String>();
    /** The database the cache was loaded from. */
    private static volatile DbOpenHelper loadedFrom = null;

    private static KeyValueDao dao() {
        return new KeyValueDao(null);
    }

    /**
     * Reloads the cache from the table.
     */
    public static synchronized void init() {
        // Clearing first drops keys that exist only in the old database, such as after a wipe.
        cache.clear();
        for (Bean bean : dao().finds(null)) {
            cache.put(bean.getStr(KeyValueDao.KEY), bean.getStr(KeyValueDao.VALUE));
        }
        // Set last, after the rows are in, so other threads calling ensureLoaded keep entering
        // init, and wait on its lock, until the reload is complete.
        loadedFrom = DbOpenHelper.getInstance();
    }

    private static void ensureLoaded() {
        if (loadedFrom != DbOpenHelper.getInstance()) {
            init();
        }
    }

    public static String getValue(String key) {
        ensureLoaded();
        String value = cache.get(key);
        // An absent key and a key stored as "" read the same.
        return value == null ? "" : value;
    }

    /** The stored value, or defaultValue when it is absent or empty. */
    public static String getValue(String key, String defaultValue) {
        String value = getValue(key);
        return value.length() == 0 ? defaultValue : value;
    }

    /** The stored value as a number, or defaultValue when it is absent or not a number. */
    public static long getValue(String key, long defaultValue) {
        try {
            // Whitespace is trimmed before parsing, e.g. " 42 " gives 42, while "" or "4.2" throw
            // and give defaultValue.
            return Long.parseLong(getValue(key).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static void saveValue(String key, String value) {
        ensureLoaded();
        // The table is written first, so if the save throws the mirror keeps the old value.
        dao().save(key, value);
        cache.put(key, value == null ? "" : value);
    }

    public static void saveValue(String key, long value) {
        saveValue(key, String.valueOf(value));
    }

    public static void delete(String key) {
        ensureLoaded();
        dao().delete(key);
        // Removed from both the table and the mirror, so a later getValue gives "".
        cache.remove(key);
    }
}
