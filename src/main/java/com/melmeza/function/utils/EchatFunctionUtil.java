/*
 * Keeps one static reference to the application's DemoHXSDKHelper.
 */
package com.melmeza.function.utils;

import com.melmeza.function.em.DemoHXSDKHelper;

/**
 * Hands the application's SDK helper to the function layer at start-up.
 */
public class EchatFunctionUtil {

    private static DemoHXSDKHelper demoHXSDKHelper;

    /**
     * Each call replaces the helper stored before.
     */
    public static void setDemoHXSDKHelper(DemoHXSDKHelper helper) {
        demoHXSDKHelper = helper;
    }
}
