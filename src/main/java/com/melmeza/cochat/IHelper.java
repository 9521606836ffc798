package com.melmeza.cochat;

import android.app.Activity;

/**
 * Android API 提供了沉浸状态栏的方式，但是针对状态栏字体颜色只提供了 Android 6.0 版本的改变方式，
 * 本类的作用就是提供 concise 的方式来改变各版本的字体颜色。
 */
public interface IHelper {

	/**
	 * 调用厂商的方法改变状态栏字体颜色
	 *
	 * @param activity                  要改变的 activity
	 * @param isLightStatusBar          为 true 时使字体颜色变深
	 * @return 字体颜色已经改变则返回 true，否则 false
	 */
	boolean setStatusBarLightMode(Activity activity, boolean isLightStatusBar);

}
