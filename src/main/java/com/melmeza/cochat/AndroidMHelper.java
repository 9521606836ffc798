/*
 * Turns dark status bar icons on or off through the decor view's system UI flags. It returns false
 * below API 23 (M), where the light-status-bar flag does not exist, and true once the flag is
 * written.
 */
package com.melmeza.cochat;

import android.app.Activity;
import android.os.Build;
import android.view.View;

/**
 * Android 6.0 及以上：SYSTEM_UI_FLAG_LIGHT_STATUS_BAR 使状态栏字体变深
 */
public class AndroidMHelper implements IHelper {

	@Override
	public boolean setStatusBarLightMode(Activity activity, boolean isLightStatusBar) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return false;
		}
		View decorView = activity.getWindow().getDecorView();
		// Starts from the current flags so that only the light-status-bar bit changes.
		int flags = decorView.getSystemUiVisibility();
		if (isLightStatusBar) {
			flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
		} else {
			flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
		}
		decorView.setSystemUiVisibility(flags);
		return true;
	}
}
