/*
 * Queues a Runnable on the handler EChatApp exposes through getGlobalHandler.
 */
package com.melmeza.cochat.utils;

import com.melmeza.cochat.ui.EChatApp;

/***
 * 主线程调用
 */
public class CommonUtil {
	/* 将任务投递到主线程执行 */
	public static void runOnUIThread(Runnable runnable){
		EChatApp.getInstance().getGlobalHandler().post(runnable);
	}
}
