/*
 * Callers subclass this with the three abstract handlers. outBean is a public field that any code
 * may assign, and onTimeout does nothing unless it is overridden.
 */
package com.melmeza.base.callback;

import com.melmeza.base.bean.OutBean;

/**
 * 异步操作（登录、发消息、上传日志……）的回调；outBean为服务器的返回，由调用方在回调前设置
 */
public abstract class EMCallBack {

    public OutBean outBean;

    public abstract void onSuccess();

    public abstract void onError(int code, String message);

    public abstract void onProgress(int progress, String status);

    /**
     * 超时；默认不做任何事，子类覆盖时可调用super.onTimeout
     */
    public void onTimeout(String message) {
    }
}
