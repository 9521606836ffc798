/*
 * Receiver of log messages that passed their paired filter in Logger.
 */
package com.melmeza.base.log;

/**
 * 日志监听器
 */
public interface ILoggerListener {
    public void log(int level, String clazz, String message, Throwable t, Object[] params);
}
