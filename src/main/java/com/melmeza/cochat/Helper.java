/*
 * Switches status bar text and icons between dark and light by trying vendor-specific helpers.
 * Without a known system type, the MIUI, Flyme and Android M helpers are tried in that order, and
 * the first one that reports success decides the returned type. That type can then be passed back
 * in to switch modes directly.
 */
package com.melmeza.cochat;

import android.app.Activity;
import android.os.Build;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 可以修改状态栏字体颜色
 * <p>
 * 适配类型包括 MIUI、Flyme、Android 6.0
 * </p>
 * <p>
 * 其中小米和魅族需要各自调用特定的方式来实现，而 6.0 只要调用系统原生 API 即可
 * </p>
 */
public class Helper {

	public static final int MIUI = 1;
	public static final int FLYME = 2;
	public static final int ANDROID_M = 3;
	public static final int OTHER = -1;

	@Retention(RetentionPolicy.SOURCE)
	public @interface SystemType {
	}

	/**
	 * 修改状态栏字体图标颜色，部分厂商手机需要特殊处理{@link IHelper}
	 *
	 * @param activity
	 * @return 成功修改时的系统类型，都未成功时为 0
	 */
	public static int statusBarLightMode(Activity activity) {
		// Stays 0 below KitKat, or when every helper returns false.
		int result = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (new MIUIHelper().setStatusBarLightMode(activity, true)) {
				result = MIUI;
			} else if (new FlymeHelper().setStatusBarLightMode(activity, true)) {
				result = FLYME;
			} else if (new AndroidMHelper().setStatusBarLightMode(activity, true)) {
				result = ANDROID_M;
			}
		}
		return result;
	}

	/**
	 * 已知系统类型时，修改状态栏字体图标为深色，还原
	 *
	 * @param activity   要修改状态栏的 Activity
	 * @param type       系统类型
	 */
	public static void statusBarLightMode(Activity activity, @SystemType int type) {
		statusBarMode(activity, type, true);
	}

	/**
	 * 已知系统类型时，修改状态栏字体图标为浅色
	 *
	 * @param activity   要修改状态栏的 Activity
	 * @param type       系统类型
	 */
	public static void statusBarDarkMode(Activity activity, @SystemType int type) {
		statusBarMode(activity, type, false);
	}

	/**
	 * A type other than MIUI, FLYME or ANDROID_M, such as OTHER or 0, changes nothing, and the
	 * helper's boolean result is ignored here.
	 */
	private static void statusBarMode(Activity activity, @SystemType int type, boolean isFontColorDark) {
		if (type == MIUI) {
			new MIUIHelper().setStatusBarLightMode(activity, isFontColorDark);
		} else if (type == FLYME) {
			new FlymeHelper().setStatusBarLightMode(activity, isFontColorDark);
		} else if (type == ANDROID_M) {
			new AndroidMHelper().setStatusBarLightMode(activity, isFontColorDark);
		}
	}

}
