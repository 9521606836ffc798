/*
 * Callback returning a typed value on success, or an error code and message on failure.
 */
package com.melmeza.base.callback;

public interface EMValueCallBack<T> {
	void onSuccess(T value);

	void onError(int error, String errorMsg);
}
