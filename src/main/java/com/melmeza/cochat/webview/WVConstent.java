package com.melmeza.cochat.webview;

/**
 * Action names, matched by their string values.
 */
public class WVConstent {
    // 转发
    public static final String FOWWARD = "forward";
    // 设置提醒
    public static final String SET_REMIND = "setRemind";
}
