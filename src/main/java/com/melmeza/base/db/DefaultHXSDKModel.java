/*
 * Stores the signed-in user's session values and message switches in the default SharedPreferences
 * of the given context. Strings are written synchronously with commit, and the save methods report
 * whether the write succeeded. The four message switches are written asynchronously with apply and
 * return nothing. Every string getter returns null until a value is saved, and every switch reads
 * true until it is turned off.
 */
package com.melmeza.base.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * HXSDKModel kept in the app's default SharedPreferences: login name, server, token, user bean and
 * code of the signed-in user, and the new-message settings (on unless switched off).
 */
public class DefaultHXSDKModel extends HXSDKModel {

    /**
     * These are the keys the values live under. Renaming one makes values already saved under the
     * old key unreachable.
     */
    private static final String PREF_LOGIN_NAME = "LOGIN_NAME";
    private static final String PREF_SERVER = "SERVER";
    private static final String PREF_TOKEN = "TOKEN";
    private static final String PREF_USER_BEAN = "USER_BEAN";
    private static final String PREF_USER_CODE = "USER_CODE";
    private static final String PREF_LOGIN_BY_GESTURE = "LOGIN_BY_GESTURE";
    private static final String PREF_MSG_VIBRATE = "SETTING_MSG_VIBRATE";
    private static final String PREF_MSG_SOUND = "SETTING_MSG_SOUND";
    private static final String PREF_MSG_SPEAKER = "SETTING_MSG_SPEAKER";
    private static final String PREF_MSG_NOTIFICATION = "SETTING_MSG_NOTIFICATION";

    /**
     * Kept only for getAppProcessName.
     */
    private final Context context;
    private final SharedPreferences prefs;

    public DefaultHXSDKModel(Context ctx) {
        context = ctx;
        // Uses the context package's default preferences file, the same file any other code
        // reading PreferenceManager's defaults sees.
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    /**
     * commit writes to disk before returning and gives false if the write fails. Passing null
     * removes the key instead of storing a value.
     */
    private boolean putString(String key, String value) {
        return prefs.edit().putString(key, value).commit();
    }

    @Override
    public boolean saveLoginName(String username) {
        // Returns the commit result, so the caller can tell when the write failed.
        return putString(PREF_LOGIN_NAME, username);
    }

    @Override
    public String getLoginName() {
        // Null until a name is saved, and again after null has been saved.
        return prefs.getString(PREF_LOGIN_NAME, null);
    }

    @Override
    public boolean saveServer(String serverStr) {
        return putString(PREF_SERVER, serverStr);
    }

    @Override
    public String getServer() {
        return prefs.getString(PREF_SERVER, null);
    }

    /** A null token removes the stored one (logout). */
    @Override
    public boolean saveToken(String token) {
        return putString(PREF_TOKEN, token);
    }

    @Override
    public String getToken() {
        // Null while logged out, which newRequest in the HTTP layer reads as "send no XSRF
        // header".
        return prefs.getString(PREF_TOKEN, null);
    }

    @Override
    public boolean saveUserBean(String userBean) {
        return putString(PREF_USER_BEAN, userBean);
    }

    @Override
    public String getUserBean() {
        return prefs.getString(PREF_USER_BEAN, null);
    }

    @Override
    public boolean saveUserCode(String userCode) {
        return putString(PREF_USER_CODE, userCode);
    }

    @Override
    public String getUserCode() {
        return prefs.getString(PREF_USER_CODE, null);
    }

    @Override
    public void setSettingMsgVibrate(boolean paramBoolean) {
        // apply returns at once and writes to disk in the background. Reads in this process see
        // the new value immediately.
        prefs.edit().putBoolean(PREF_MSG_VIBRATE, paramBoolean).apply();
    }

    @Override
    public boolean getSettingMsgVibrate() {
        return prefs.getBoolean(PREF_MSG_VIBRATE, true);
    }

    @Override
    public void setSettingMsgSound(boolean paramBoolean) {
        prefs.edit().putBoolean(PREF_MSG_SOUND, paramBoolean).apply();
    }

    @Override
    public boolean getSettingMsgSound() {
        return prefs.getBoolean(PREF_MSG_SOUND, true);
    }

    @Override
    public void setSettingMsgSpeaker(boolean paramBoolean) {
        prefs.edit().putBoolean(PREF_MSG_SPEAKER, paramBoolean).apply();
    }

    @Override
    public boolean getSettingMsgSpeaker() {
        return prefs.getBoolean(PREF_MSG_SPEAKER, true);
    }

    /**
     * Remembers which user has gesture login on; switching it off for that user clears it.
     */
    @Override
    public boolean saveLoginByGesture(String uid, boolean gesture) {
        // Example: ("u1", true) stores u1. Any call with false removes the key whatever user is
        // stored, because the uid is not used in that case.
        return putString(PREF_LOGIN_BY_GESTURE, gesture ? uid : null);
    }

    /** The user whose gesture login is on, or null. */
    @Override
    public String getLoginByGesture() {
        // Compare the result with the current user's id to know whether gesture login applies to
        // them.
        return prefs.getString(PREF_LOGIN_BY_GESTURE, null);
    }

    @Override
    public void setSettingMsgNotification(boolean paramBoolean) {
        prefs.edit().putBoolean(PREF_MSG_NOTIFICATION, paramBoolean).apply();
    }

    @Override
    public boolean getSettingMsgNotification() {
        return prefs.getBoolean(PREF_MSG_NOTIFICATION, true);
    }

    /** The SDK runs in the app's main process, named after the package. */
    @Override
    public String getAppProcessName() {
        return context.getPackageName();
    }
}
