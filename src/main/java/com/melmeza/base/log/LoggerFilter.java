/*
 * Minimum-level gate for a Logger callback: filter rejects levels below the configured one, then
 * defers to isLoggable, which subclasses override and which accepts everything here.
 */
package com.melmeza.base.log;

/**
 * logger
 */

public class LoggerFilter {

	protected int level;

	public LoggerFilter(int level) {
		this.level = level;
	}

	public int getLevel() {
		return level;
	}

	/**
	 * Package-private and final, so subclasses cannot skip the level check that runs before
	 * isLoggable.
	 */
	final boolean filter(int level, String clazz, String message, Throwable t, Object[] params) {
		if (level < this.level)
			return false;

		return isLoggable(level, clazz, message, t, params);
	}

	public boolean isLoggable(int level, String clazz, String message, Throwable t, Object[] params) {
		return true;
	}
}
