/*
 * A process-wide singleton list of open activities; callers register and unregister activities,
 * and exit finishes every registered one.
 */
package com.melmeza.cochat.ui.activity;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录打开的Activity，退出应用时全部关闭
 */
public class ActivityManager {

	private static final ActivityManager instance = new ActivityManager();

	/**
	 * Guarded by this object's monitor in every method that touches it.
	 */
	private final List<Activity> activities = new ArrayList<Activity>();

	private ActivityManager() {
	}

	public static ActivityManager getInstance() {
		return instance;
	}

	public synchronized void addActivity(Activity activity) {
		activities.add(activity);
	}

	public synchronized void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	/**
	 * 关闭全部Activity
	 */
	public void exit() {
		List<Activity> open;
		synchronized (this) {
			// The list is copied and cleared under the lock and the activities are finished
			// outside it, so removeActivity calls made while they finish neither disturb the loop
			// nor wait on the lock.
			open = new ArrayList<Activity>(activities);
			activities.clear();
		}
		for (Activity activity : open) {
			// Activities that are already finishing are skipped.
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}
}
