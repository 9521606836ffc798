/*
 * Gives every EMCallBack handler an empty body and adds empty OutBean overloads for success and
 * error; only the timeout handler acts, logging the response text.
 */
package com.melmeza.base.callback;

import com.melmeza.base.bean.OutBean;
import com.melmeza.base.log.EMLog;

public class EMCallBackTwo extends EMCallBack {

	/**
	 * 请求成功
	 */
	public void onSuccess(OutBean message) {

	}

	/**
	 * 请求异常
	 */
	public void onError(OutBean message) {

	}

	@Override
	public void onSuccess() {

	}

	@Override
	public void onError(int i, String s) {

	}

	@Override
	public void onProgress(int i, String s) {

	}

	/**
	 * 网络超时
	 */
	@Override
	public void onTimeout(String sResp) {
		EMLog.d("EMCallBack", sResp);
	}

}
