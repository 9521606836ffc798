/*
 * Limits how often each client id may pass within a sliding ten-second window, keeping a timestamp
 * list per id. One shared lock serializes all work on the map and its lists.
 */
package com.melmeza.cochat.webview.plugin;

import com.melmeza.cochat.friends.fragment.MYcollections;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CheckNumberLogin {
	// 每个用户十秒内可以登陆3次
	private static final long MAX_INTERNAL = 10 * 1000; // ms
	private static final int MAX_SIZE = 3;
	private static final Object OBJ = new Object();
	private static Map<String, ArrayList<Long>> map = new ConcurrentHashMap<String, ArrayList<Long>>();

	/**
	 * Returns true while at most 3 timestamps remain in the window. Every call, rejected ones
	 * included, adds its own time first. For example, calls at 0, 2, 4 and 6 s leave four entries,
	 * so the fourth call returns false.
	 */
	public static boolean check(String clientId) {
		boolean isError = false;
		long time = System.currentTimeMillis();
		synchronized (OBJ) {
			if (map.containsKey(clientId)) {
				ArrayList<Long> timeList = map.get(clientId);
				timeList.add(time);
				MYcollections.sort(timeList);
				Iterator<Long> iterator = timeList.iterator();
				while (iterator.hasNext()) {
					Long long1 = iterator.next();
					// Entries older than time minus 10000 ms are dropped. At 11 s the cutoff is
					// 1000 ms, so only the 0 s entry goes.
					if (long1 < time - MAX_INTERNAL) {
						iterator.remove();
					}
				}
				if (timeList.size() > MAX_SIZE) {
					isError = false;
				} else {
					isError = true;
				}
			} else {
				ArrayList<Long> array = new ArrayList<Long>();
				array.add(time);
				map.put(clientId, array);
				isError = true;
			}
			return isError;
		}
	}
}
