/*
 * Keeps the launcher badge count in SharedKeyValueMgr under BADGER_COUNT, so the number survives
 * restarts, and pushes it to ShortcutBadger. Both methods are synchronized on the class, so two
 * notifications arriving together cannot both read the same old count and lose an increment.
 */
package com.melmeza.cochat.uploadlog;

import com.melmeza.base.services.SharedKeyValueMgr;
import com.melmeza.base.utils.EchatAppUtil;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * 桌面图标角标：每条推送通知加一，退出登录时清零
 */
public class BadgerManeger {

	private static final String BADGER_COUNT = "BADGER_COUNT";

	/**
	 * 来了一条通知，角标数加一
	 */
	public static synchronized void upDateBadgerWithNoti() {
		// A missing value reads as 0, so the first notification shows 1.
		int count = SharedKeyValueMgr.getValue(BADGER_COUNT, 0) + 1;
		SharedKeyValueMgr.saveValue(BADGER_COUNT, count);
		ShortcutBadger.applyCount(EchatAppUtil.getAppContext(), count);
	}

	public static synchronized void clearBadger() {
		SharedKeyValueMgr.saveValue(BADGER_COUNT, 0);
		ShortcutBadger.removeCount(EchatAppUtil.getAppContext());
	}
}
