package com.melmeza.base.callback;

import com.melmeza.base.bean.OutBean;

/**
 * 操作动作的回调
 *
 */
public interface CmdCallback {

    /**
     * 动作执行成功后的回调
     */
    public void onSuccess(OutBean bean);

    /**
     * 动作执行失败后的回调
     */
    public void onError(OutBean bean);
}
