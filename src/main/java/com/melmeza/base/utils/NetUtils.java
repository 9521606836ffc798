/*
 * Reports the state of the active network from ConnectivityManager's NetworkInfo; every query
 * treats a missing service or a missing active network as no connection.
 */
package com.melmeza.base.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * State of the device's network connection.
 */
public class NetUtils {

    /**
     * Uses the application context for the system service; a null manager gives null, which every
     * caller reads as disconnected.
     */
    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /** A network is connected. */
    public static boolean hasNetwork(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    /** Data can flow now (connected, not only connecting). */
    public static boolean hasDataConnection(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Adds isAvailable to the connection check used by hasNetwork.
        return info != null && info.isConnected() && info.isAvailable();
    }

    public static boolean isWifiConnection(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** "wifi", "mobile", or "none" without a connection. */
    public static String getCurrentNetType(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // Any connected type other than Wi-Fi, ethernet included, is reported as "mobile".
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }
}
