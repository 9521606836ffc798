/*
 * Runs RhTask instances through one static SyncTaskQueue shared by every caller of execute.
 */
package com.melmeza.function.user;

import com.melmeza.base.utils.task.RhTask;
import com.melmeza.base.utils.task.SyncTaskQueue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FriendsTaskHelper {

	private static SyncTaskQueue queue = new SyncTaskQueue();
	private static Map<String,Integer> dataTypes = new ConcurrentHashMap<String, Integer>();
	
	/**
	 * Passes the task straight to the shared queue; scheduling is left to SyncTaskQueue.
	 */
	public static void execute(RhTask task) {
		queue.run(task);
	}
}
