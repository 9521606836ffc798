/*
 * Pulls the Android update fields out of a version event bean into public fields when it is
 * constructed, and keeps the source bean. The fields are read once, so later changes to the bean
 * do not show in them.
 */
package com.melmeza.function.eventlistener.sys;

import com.melmeza.base.bean.Bean;

public class VersionInfo
{

    public static final String ANDROID_VERSION = "android";
    public static final String ANDROID_URL = "android_url";
    public static final String ANDROID_FORCE_VERSION = "androidForceVersion";
    public static final String ANDROID_FORCE = "android_force";
    public static final String ANDROID_TIP = "android_tip";
    public static final String ANDROID_PUBLISH_TIME = "androidForcePubtime";
    public static final String ANDROID_FORCE_EDSC = "androidForceDesc";

    public String version;

    public String url;

    public String forceVersion;

    public boolean isForce;

    public String tip;

    public String versionTime;

    public String versionDesc;

    /**
     * The event bean is kept so that toString() returns the whole original payload, which
     * VersionEventListener saves as the red-flag CONTENT.
     */
    private final Bean bean;

    public VersionInfo(Bean datas)
    {
        bean = datas;

        version = bean.getStr(ANDROID_VERSION);

        url = bean.getStr(ANDROID_URL);

        forceVersion = bean.getStr(ANDROID_FORCE_VERSION);

        // The key constants are the names under which each value is read from the event bean.
        isForce = bean.getBoolean(ANDROID_FORCE);

        tip = bean.getStr(ANDROID_TIP);

        versionTime = bean.getStr(ANDROID_PUBLISH_TIME);

        versionDesc = bean.getStr(ANDROID_FORCE_EDSC);
    }

    @Override
    public String toString()
    {
        return bean.toString();
    }
}
