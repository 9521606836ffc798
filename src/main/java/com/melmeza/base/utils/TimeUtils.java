/*
 * Picks a group label for a timestamp by comparing its calendar fields with the current time.
 */
package com.melmeza.base.utils;

import java.util.Calendar;

/**
 * Group labels of the chat's pictures and files by when they were sent.
 */
public class TimeUtils {

    /** "本周" within this week, "这个月" earlier this month, else "yyyy年MM月". */
    public static String formatPhotoDate(long time) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        // The week test runs first, so a day of this week that falls in last month still reads
        // "本周"; the week start follows the default locale's Calendar.
        if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && now.get(Calendar.WEEK_OF_YEAR) == then.get(Calendar.WEEK_OF_YEAR)) {
            return "本周";
        }
        if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR) && now.get(Calendar.MONTH) == then.get(Calendar.MONTH)) {
            return "这个月";
        }
        // Anything outside this week and this month is labelled with its year and month.
        return DateUtils.longToStr(time, "yyyy年MM月");
    }
}
