/*
 * Picks the push channel once per process, using the device brand or manufacturer, and hands the
 * same instance to every later caller.
 */
package com.melmeza.function.push;

import android.os.Build;

import com.melmeza.function.push.huaweipush.HuaWeiPush;
import com.melmeza.function.push.mipush.MiPush;

/**
 * 推送通道工厂：华为设备用华为推送，其他设备用小米推送
 */
public class PushFactory {

    private static PushInterface push;

    /**
     * Being synchronized, two threads calling this at the same time cannot both see null and
     * create two channels.
     */
    public static synchronized PushInterface createPush() {
        if (push == null) {
            // The comparison ignores case, and a match on either the brand or the manufacturer is
            // enough to choose the HuaWei channel.
            if ("huawei".equalsIgnoreCase(Build.BRAND) || "huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
                push = new HuaWeiPush();
            } else {
                push = new MiPush();
            }
        }
        return push;
    }
}
