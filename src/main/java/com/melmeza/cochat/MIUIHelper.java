/*
 * Toggles MIUI's dark status bar mode through the window's reflected setExtraFlags(value, mask).
 * It returns false whenever the MIUI class, the field or the method is missing.
 */
package com.melmeza.cochat;

import android.app.Activity;
import android.view.Window;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * MIUI：通过 MiuiWindowManager 的 EXTRA_FLAG_STATUS_BAR_DARK_MODE 改变状态栏字体颜色
 */
public class MIUIHelper implements IHelper {

	@Override
	public boolean setStatusBarLightMode(Activity activity, boolean isLightStatusBar) {
		Window window = activity.getWindow();
		try {
			Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
			Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
			int darkModeFlag = field.getInt(layoutParams);
			Method setExtraFlags = window.getClass().getMethod("setExtraFlags", int.class, int.class);
			// The mask is always the dark-mode bit, so a value of 0 clears only that bit and
			// leaves the other extra flags as they were.
			setExtraFlags.invoke(window, isLightStatusBar ? darkModeFlag : 0, darkModeFlag);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
