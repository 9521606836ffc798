package com.melmeza.base.utils;

import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.log.EMLog;

/**
 * Delivers results to a CmdCallback without ever letting the caller fail. A null callback is
 * ignored, and any exception thrown from onSuccess or onError is logged under TAG instead of
 * propagating. The String overloads wrap the message in a new OutBean through setOk or setError.
 * The OutBean overloads pass the given bean through as it is.
 */
public class CmdCallbackUtils {

    private static final String TAG = "CmdCallbackUtils";

    public static void success(CmdCallback callback, String msg) {
        if (callback == null) {
            return;
        }
        try {
            callback.onSuccess(new OutBean().setOk(msg));
        } catch (Exception e) {
            EMLog.e(TAG, e.getMessage(), e);
        }
    }

    public static void success(CmdCallback callback, OutBean outBean) {
        if (callback == null) {
            return;
        }
        try {
            callback.onSuccess(outBean);
        } catch (Exception e) {
            EMLog.e(TAG, e.getMessage(), e);
        }
    }

    public static void error(CmdCallback callback, String msg) {
        if (callback == null) {
            return;
        }
        try {
            callback.onError(new OutBean().setError(msg));
        } catch (Exception e) {
            EMLog.e(TAG, e.getMessage(), e);
        }
    }

    public static void error(CmdCallback callback, OutBean outBean) {
        if (callback == null) {
            return;
        }
        try {
            callback.onError(outBean);
        } catch (Exception e) {
            EMLog.e(TAG, e.getMessage(), e);
        }
    }
}
