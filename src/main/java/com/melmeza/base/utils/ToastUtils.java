/*
 * Shows toasts through the Toasty library on the application context; the string overloads skip
 * empty text, and the id overloads resolve a string resource first.
 */
package com.melmeza.base.utils;

import es.dmoral.toasty.Toasty;

public class ToastUtils {

    public static final int LENGTH_SHORT = 2;
    public static final int LENGTH_LONG = 4;

    public static void shortMsg(String msg) {
        // Text that StringUtils.isEmpty reports as empty returns early, so no blank toast appears.
        if (StringUtils.isEmpty(msg)) {
            return;
        }
        Toasty.normal(EchatAppUtil.getAppContext(), msg).show();
    }

    public static void longMsg(String msg) {
        if (StringUtils.isEmpty(msg)) {
            return;
        }
        Toasty.normal(EchatAppUtil.getAppContext(), msg).show();
    }

    public static void shortMsg(int msgId) {
        // getString throws if msgId is not a valid string resource.
        Toasty.normal(EchatAppUtil.getAppContext(), EchatAppUtil.getAppContext().getString(msgId)).show();
    }

    public static void longMsg(int msgId) {
        Toasty.normal(EchatAppUtil.getAppContext(), EchatAppUtil.getAppContext().getString(msgId)).show();
    }

}
