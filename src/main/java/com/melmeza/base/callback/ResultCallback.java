/*
 * Single callback that hands back an OutBean, with no separate error method.
 */
package com.melmeza.base.callback;

import com.melmeza.base.bean.OutBean;

/**
 * 返回结果对象（OutBean）的回调
 */

public interface ResultCallback {


    void onResult(OutBean object);
}
