/*
 * Static, queue-based logger. Each log call wraps its arguments in a LoggerMessage and, unless
 * isSync is set, appends it to logMessages under mutex and notifies the worker. start registers a
 * DefaultLoggerListener and launches a LoggerJob thread, which takes messages in queue order and
 * passes each one to every callback whose filter accepts it. shutdown makes later asynchronous
 * calls drop their messages and cancels the job, which drains the queue and then clears the queue
 * and all callbacks. Messages logged before start wait in the queue until a job runs.
 */
package com.melmeza.base.log;

import java.util.Vector;

/**
 * Logger for rh
 *  
 */

public class Logger {

	/**
	 * Levels are ordered INFO < WARNING < EXCEPTION < ERROR, and filters compare them numerically.
	 */
	public final static int INFO = 0;

	/**
	 * 警告
	 */
	public static final int WARNING = 1;

	/**
	 * 异常
	 */
	public final static int EXCEPTION = 2;

	/**
	 * 错误
	 */
	public final static int ERROR = 3;

	/**
	 * 消息列表
	 */
	private static Vector logMessages = new Vector();

	/**
	 * 同步锁
	 */
	private static Object mutex = new Object();

	/**
	 * 监听器
	 */
	private static Vector loggerCallbacks = new Vector();

	/**
	 * 初始化标记
	 */
	private static int initCount = 0;

	/**
	 * 是否已经关闭
	 */
	private static boolean isShutDown;

	/**
	 * 工作
	 */
	private static LoggerJob loggerJob;

	/**
	 * 开始
	 */
	public static synchronized void start() {

		// initCount acts only as a started flag: a second start before shutdown returns without
		// adding a listener or thread.
		if (initCount >= 1) return;

		initCount++;

		isShutDown = false;

		Logger.add(new DefaultLoggerListener(), new DefaultLoggerFilter(4, null));

		loggerJob = new LoggerJob();
		// Each successful start creates a new worker thread.
		Thread loggerThread = new Thread(loggerJob);
		loggerThread.start();
	}

	public static synchronized void shutdown() {
		// After this, log calls with isSync false return without queuing; synchronous calls still
		// reach the callbacks until the job clears them.
		isShutDown = true;
		if (loggerJob != null) {
			loggerJob.cancel();
		}
		// Resetting the count lets a later start create a new job and thread.
		initCount = 0;
	}

	/**
	 * 添加
	 * 
	 * @param listener
	 * @param filter
	 */
	public static void add(ILoggerListener listener, LoggerFilter filter) {
		LoggerCallback callback = new LoggerCallback();
		callback.logListener = listener;
		callback.logFilter = filter;
		// Callbacks are consulted in the order they were added, and adding the same listener twice
		// makes it receive each message twice.
		loggerCallbacks.addElement(callback);
	}

	/**
	 * 
	 * @param level
	 *            int
	 * @param clazz
	 *            String
	 * @param str
	 *            String
	 */
	public static void log(int level, String clazz, String str) {
		log(level, clazz, str, null);
	}

	/**
	 * log
	 *
	 * @param clazz String
	 * @param t     Throwable
	 */
	public static void log(String clazz, Throwable t) {
		log(clazz, t, null);
	}

	/**
	 * log
	 * 
	 * @param clazz
	 *            String
	 * @param t
	 *            Throwable
	 * @param message
	 *            String
	 */
	public static void log(String clazz, Throwable t, String message) {
		log(clazz, t, message, null);
	}

	/**
	 * 异常
	 * 
	 * @param clazz
	 *            String
	 * @param t
	 *            Throwable
	 * @param message
	 *            String
	 * @param params
	 *            Object[]
	 */
	public static void log(String clazz, Throwable t, String message, Object[] params) {
		// Logged at EXCEPTION level, with the message and a newline placed before t.getMessage().
		// For example, "load failed" and "timeout" give "load failed\ntimeout", while a null or
		// empty message gives just "timeout". A Throwable with no message adds the text "null".
		log(Logger.EXCEPTION, clazz, ((message != null) && (message.length() != 0) ? (message + "\n") : "") + t.getMessage(), t, params);
	}

	/**
	 * log
	 * 
	 * @param level
	 *            int
	 * @param message
	 *            String
	 */
	public static void log(int level, String clazz, String message, Object[] params) {
		log(level, clazz, message, null, params);
	}

	/**
	 * 输出日志
	 * 
	 * @param level
	 *            int
	 * @param clazz
	 *            String
	 * @param message
	 *            String
	 * @param t
	 *            Throwable
	 * @param params
	 *            Object[]
	 */
	public static void log(int level, String clazz, String message, Throwable t, Object[] params) {
		log(level, clazz, message, t, params, false);
	}

	public static void log(int level, String clazz, String message, Throwable t, Object[] params, boolean isSync) {
		LoggerMessage loggerMessage = new LoggerMessage();
		loggerMessage.level = level;
		loggerMessage.clazz = clazz;
		loggerMessage.message = message;
		loggerMessage.params = params;
		loggerMessage.t = t;

		if (isSync) {
			// Synchronous messages go straight to the callbacks on the caller's thread, skipping
			// the queue and the shutdown check.
			log(loggerMessage);
		} else {
			synchronized (mutex) {
				if (isShutDown) return;

				logMessages.addElement(loggerMessage);

				// Wakes the worker if it is blocked in mutex.wait.
				mutex.notify();
			}
		}
	}

	/**
	 * 记录
	 * 
	 * @param loggerMessage
	 *            LoggerMessage
	 */
	static void log(LoggerMessage loggerMessage) {
		LoggerCallback callback;
		// A listener exception stops delivery to the remaining callbacks for that message; on the
		// worker thread, LoggerJob catches it and prints it.
		for (int i = 0; i < loggerCallbacks.size(); i++) {
			callback = (LoggerCallback) loggerCallbacks.elementAt(i);
			// The filter must be non-null; the listener may be null and is then skipped.
			if (callback.logFilter.filter(loggerMessage.level, loggerMessage.clazz, loggerMessage.message, loggerMessage.t, loggerMessage.params)) {
				if (callback.logListener != null) {
					callback.logListener.log(loggerMessage.level, loggerMessage.clazz, loggerMessage.message, loggerMessage.t, loggerMessage.params);
				}
			}
		}
	}

	/**
	 * 日志消息
	 * 
	 */
	static class LoggerMessage {

		int level;

		String clazz;

		Throwable t;

		String message;

		Object[] params;

		public String toString() {
			// For example, level 2 from com.a.Foo with "x" gives "[2][com.a.Foo] x".
			return "[" + level + "][" + clazz + "] " + message;
		}
	}

	/**
	 * 回调
	 *  
	 */
	static class LoggerCallback {
		LoggerFilter logFilter;

		ILoggerListener logListener;
	}

	/**
	 * 任务
	 *  
	 */
	static class LoggerJob implements Runnable {

		private boolean isCancelled;

		public void run() {

			do {
				try {
					if (!logMessages.isEmpty()) {
						// Messages are taken from the front, so delivery follows the order they
						// were queued.
						LoggerMessage loggerMessage = (LoggerMessage) logMessages.elementAt(0);
						logMessages.removeElementAt(0);
						log(loggerMessage);
					} else if (isCancelled) {
						break;
					} else {
						synchronized (mutex) {
							// Both conditions are checked again under mutex, the lock that log and
							// cancel hold when they notify, so a message or cancel arriving after
							// the outer checks cannot be missed. wait(0) blocks with no timeout.
							if (logMessages.isEmpty() && !isCancelled) mutex.wait(0);
						}
					}
				} catch (Exception e) {
					// Exceptions, including those from listeners or an interrupt, are printed and
					// the loop continues.
					e.printStackTrace();
				}
			} while (true);

			// On exit, the remaining queue and every registered callback are removed.
			logMessages.removeAllElements();

			loggerCallbacks.removeAllElements();
		}

		public void cancel() {
			synchronized (mutex) {
				// Setting the flag under mutex and notifying wakes a worker blocked in wait so it
				// can see the flag.
				isCancelled = true;

				mutex.notify();
			}
		}
	}
}
