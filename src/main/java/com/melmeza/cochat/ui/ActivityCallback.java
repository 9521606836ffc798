/*
 * Lifecycle callbacks that keep a reference to the most recently created or resumed activity.
 * Pause and stop do not clear it, so it can point to an activity that is no longer in the
 * foreground until that activity is destroyed.
 */
package com.melmeza.cochat.ui;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * 记录当前在前台的Activity
 */
public class ActivityCallback implements Application.ActivityLifecycleCallbacks {

	private Activity nowActivity;

	public Activity getNowActivity() {
		return nowActivity;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		nowActivity = activity;
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
		nowActivity = activity;
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		// Clears the reference only when the tracked activity itself is destroyed; destroying any
		// other activity leaves it unchanged.
		if (nowActivity == activity) {
			nowActivity = null;
		}
	}
}
