// Stand-in for Xiaomi MiPushClient: no push server here; it records the aliases bound to this device (kept in the app's
// preferences) and answers a registration, as the push service does, with a "register" result to the app's receiver.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MiPushClient {

    private static final String PREFS = "mipush_stand_in";
    private static final String KEY_ALIASES = "aliases";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void registerPush(Context context, String appId, String appKey) {
        Logger.log("registerPush appId=" + appId);
        // regId is a local hash of package name and appId; the push service issues it from its
        // server.
        String regId = Integer.toHexString((context.getPackageName() + appId).hashCode());
        context.sendBroadcast(new Intent(PushMessageReceiver.RECEIVE_MESSAGE).setPackage(context.getPackageName())
                .putExtra(PushMessageReceiver.COMMAND, new MiPushCommandMessage("register",
                        Collections.singletonList(regId), 0L, null)));
    }

    public static void enablePush(Context context) {
    }

    public static List<String> getAllAlias(Context context) {
        return new ArrayList<String>(prefs(context).getStringSet(KEY_ALIASES, new HashSet<String>()));
    }

    public static void setAlias(Context context, String alias, String category) {
        if (alias == null || alias.length() == 0) {
            return;
        }
        Set<String> aliases = new HashSet<String>(getAllAlias(context));
        aliases.add(alias);
        // No set-alias result reaches the receiver's onCommandResult, unlike the SDK.
        prefs(context).edit().putStringSet(KEY_ALIASES, aliases).apply();
        Logger.log("setAlias " + alias);
    }

    public static void unsetAlias(Context context, String alias, String category) {
        Set<String> aliases = new HashSet<String>(getAllAlias(context));
        aliases.remove(alias);
        prefs(context).edit().putStringSet(KEY_ALIASES, aliases).apply();
        Logger.log("unsetAlias " + alias);
    }
}
