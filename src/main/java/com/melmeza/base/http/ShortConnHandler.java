/*
 * Callback pair that receives a request's result OutBean, one method for success and one for
 * failure.
 */
package com.melmeza.base.http;

import com.melmeza.base.bean.OutBean;

/**
 * 处理程序,用户定义请求处理结果
 */
public interface ShortConnHandler {
    public void onSuccess(OutBean outBean);
    public void onError(OutBean outBean);
}
