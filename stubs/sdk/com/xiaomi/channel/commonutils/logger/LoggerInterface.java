// Stand-in for Xiaomi MiPush LoggerInterface: the log sink an app hands to Logger.setLogger.
package com.xiaomi.channel.commonutils.logger;

public interface LoggerInterface {

    void setTag(String tag);

    void log(String content);

    void log(String content, Throwable t);
}
