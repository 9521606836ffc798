/*
 * Checks runtime permissions through the application instance and picks the check method by the
 * app's targetSdkVersion. On devices below Android M it always reports a permission as granted.
 * lacksPermission is a plain ContextCompat check against a supplied context.
 */
package com.melmeza.cochat.tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;

import com.melmeza.cochat.ui.EChatApp;

public class PermissionUtil {

    public static boolean selfPermissionGranted(String permission) {
        boolean result = true;

        // Stays 0 if the package lookup fails, which sends the check down the PermissionChecker
        // branch on M and later.
        int targetSdkVersion = 0;
        try {
            final PackageInfo info = EChatApp.getInstance().getPackageManager().getPackageInfo(EChatApp.getInstance()
                    .getPackageName(), 0);
            targetSdkVersion = info.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Below M the result stays true, matching the install-time permission model.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (targetSdkVersion >= Build.VERSION_CODES.M) {
                // targetSdkVersion >= 23, 使用Context.checkSelfPermission 检测权限
                result = EChatApp.getInstance().checkSelfPermission(permission)
                        == PackageManager.PERMISSION_GRANTED;
            } else {
                // targetSdkVersion < 23, 使用PermissionChecker 检测权限
                result = PermissionChecker.checkSelfPermission(EChatApp.getInstance(), permission)
                        == PermissionChecker.PERMISSION_GRANTED;
            }
        }

        return result;
    }

    /**
     * True only for PERMISSION_DENIED, so any other return value counts as not lacking the
     * permission.
     */
    public static boolean lacksPermission(Context mContexts, String permission) {
        return ContextCompat.checkSelfPermission(mContexts, permission) ==
                PackageManager.PERMISSION_DENIED;
    }
}
