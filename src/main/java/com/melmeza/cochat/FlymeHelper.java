/*
 * Sets or clears the dark-icon bit in the Flyme meizuFlags field of the window attributes, reading
 * both fields by reflection. On a system without those fields, any reflective exception makes it
 * return false.
 */
package com.melmeza.cochat;

import android.app.Activity;
import android.view.WindowManager;

import java.lang.reflect.Field;

/**
 * Flyme：通过 WindowManager.LayoutParams 的 meizuFlags 改变状态栏字体颜色
 */
public class FlymeHelper implements IHelper {

	@Override
	public boolean setStatusBarLightMode(Activity activity, boolean isLightStatusBar) {
		try {
			WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
			Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
			Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
			darkFlag.setAccessible(true);
			meizuFlags.setAccessible(true);
			// The bit is a static field, so it is read with a null instance.
			int bit = darkFlag.getInt(null);
			int value = meizuFlags.getInt(lp);
			if (isLightStatusBar) {
				value |= bit;
			} else {
				value &= ~bit;
			}
			meizuFlags.setInt(lp, value);
			// The changed attributes take effect only once they are written back to the window.
			activity.getWindow().setAttributes(lp);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
