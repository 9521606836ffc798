/*
 * Keeps one PackageManager in a static field; getPackageManager returns null until
 * setPackageManager has been called.
 */
package com.melmeza.base.utils;

import android.content.pm.PackageManager;

public class EchatPackageManagerUtil {

    private static PackageManager packageManager = null;

    public static void setPackageManager(PackageManager pm) {
        packageManager = pm;
    }

    public static PackageManager getPackageManager() {
        return packageManager;
    }
}
