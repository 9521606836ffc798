/*
 * Parses day strings through DateUtils, does Calendar arithmetic on them, and formats the results
 * back with DateUtils.
 */
package com.melmeza.base.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * Day arithmetic on "yyyy-MM-dd" days of the calendar screens (longer times are read by their
 * day).
 */
public class CalendarUtil {

    private static Calendar calendarOf(String day) {
        Calendar calendar = Calendar.getInstance();
        // Only the first ten characters are read, e.g. "2024-03-01 08:30:00" becomes "2024-03-01";
        // a shorter string throws from substring.
        calendar.setTime(DateUtils.stringToDate(day.substring(0, 10)));
        return calendar;
    }

    /** The day count days after day, e.g. (-1, "2024-03-01") gives "2024-02-29". */
    public static String addDays(int count, String day) {
        Calendar calendar = calendarOf(day);
        // Calendar rolls over months and years, e.g. 35 days after "2024-01-31" is "2024-03-06".
        calendar.add(Calendar.DAY_OF_MONTH, count);
        return DateUtils.getTagTimeStr(calendar);
    }

    /** Day of the year, 1 for 1 January. */
    public static int getDayOfYear(String day) {
        return calendarOf(day).get(Calendar.DAY_OF_YEAR);
    }

    /** Day of the week as Calendar counts it: 1 Sunday, 2 Monday … 7 Saturday. */
    public static int getDayOfWeek(String day) {
        return calendarOf(day).get(Calendar.DAY_OF_WEEK);
    }

    /** Header of a day in the calendar lists: "yyyy-MM-dd  星期X". */
    public static String getCalHeaderShowDate(String day) {
        return getCalHeaderShowDate(calendarOf(day).getTime());
    }

    public static String getCalHeaderShowDate(Date date) {
        // Two spaces separate the date from the weekday, e.g. "2024-03-01  星期五".
        return DateUtils.longToStr(date.getTime(), "yyyy-MM-dd") + "  " + DateUtils.getWeekStr(date);
    }

    public static boolean isSameDay(Date date1, Date date2) {
        // Compares local calendar days, so 23:59 on one day and 00:01 on the next are different
        // days.
        return DateUtils.isSameDay(date1.getTime(), date2.getTime());
    }
}
