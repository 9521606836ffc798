package com.melmeza.cochat;

/**
 * 用于返回数据，或者处理状态
 *
 * @param <T>
 */
public interface AppCallBack<T> {

	/**
	 * Receives the returned data or status; its meaning depends on the caller.
	 */
	void onReceiveValue(T t);
	
}
