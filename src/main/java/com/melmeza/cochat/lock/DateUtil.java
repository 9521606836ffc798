/*
 * Thin date helpers that delegate parsing and relative times to the shared DateUtils and format
 * dates with a pattern.
 */
package com.melmeza.cochat.lock;

import com.melmeza.base.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date helpers of the task, news and search lists.
 */
public class DateUtil {

    /**
     * Parses "yyyy-MM-dd", "yyyy-MM-dd HH:mm", "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd HH:mm:ss:SSS";
     * null when the text is none of them.
     */
    public static Date str2Date(String str) {
        return DateUtils.stringToDate(str);
    }

    /**
     * The date in the given pattern; "" for no date.
     */
    public static String date2Str(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        // A new formatter per call keeps SimpleDateFormat, which is not thread-safe, from being
        // shared across threads.
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * Publish time of a news item relative to now ("刚刚", "5分钟前", "3小时前", "昨天 HH:mm", …);
     * "" when the time is unknown (0).
     */
    public static String getNesimeStr(long time) {
        // Zero or negative times count as unknown and produce an empty string.
        if (time <= 0) {
            return "";
        }
        return DateUtils.timeAgo(time);
    }
}
