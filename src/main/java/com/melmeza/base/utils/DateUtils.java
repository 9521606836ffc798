/*
 * Converts between date strings, Dates and epoch milliseconds, and picks the relative labels shown
 * in chats, lists and posts. Parsing goes through stringToDate, which chooses a strict pattern by
 * the text's length. Day comparisons all go through dayNumber, which turns an instant into a count
 * of local calendar days, so labels such as today, yesterday and weekday change at local midnight
 * rather than after 24 hours. Every formatter is created per call with Locale.CHINA.
 */
package com.melmeza.base.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date parsing and formatting for the UI. Stored times are "yyyy-MM-dd HH:mm:ss" (the default
 * pattern), records also "yyyy-MM-dd HH:mm:ss:SSS"; calendar days are "yyyy-MM-dd".
 */
public class DateUtils {

    public static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /** A sent message can be recalled within two minutes. */
    private static final long RECALL_INTERVAL = 2 * 60 * 1000L;

    /** Chat messages closer than five minutes share one time label. */
    private static final long CLOSE_INTERVAL = 5 * 60 * 1000L;

    private static final long ONE_MINUTE = 60 * 1000L;
    private static final long ONE_HOUR = 60 * ONE_MINUTE;
    private static final long ONE_DAY = 24 * ONE_HOUR;

    /**
     * Indexed by getWeek, whose 0 is Sunday, so the list must stay Sunday first.
     */
    private static final String[] WEEK_NAMES = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

    /**
     * Parses a date of one of the stored forms, chosen by length: "yyyy-MM-dd",
     * "yyyy-MM-dd HH:mm", "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd HH:mm:ss:SSS" ("/" may stand for
     * "-", "." for the last ":"). Null when the text is empty or has none of these forms.
     */
    public static Date stringToDate(String str) {
        if (str == null) {
            return null;
        }
        // Trimming happens before the length test, so surrounding spaces do not change the chosen
        // pattern.
        String s = str.trim().replace('/', '-');
        String pattern;
        switch (s.length()) {
            case 10:
                pattern = "yyyy-MM-dd";
                break;
            case 16:
                pattern = "yyyy-MM-dd HH:mm";
                break;
            case 19:
                pattern = DEFAULT_PATTERN;
                break;
            case 23:
                // Character 19 is replaced by ":", so "2024-03-01 12:00:00.123" and "2024-03-01
                // 12:00:00:123" both parse with one pattern.
                s = s.substring(0, 19) + ":" + s.substring(20);
                pattern = "yyyy-MM-dd HH:mm:ss:SSS";
                break;
            default:
                return null;
        }
        // Length only picks the pattern; text of the right length in a wrong form still fails the
        // strict parse and gives null.
        return StringToDate(s, pattern);
    }

    /**
     * Parses str with the pattern, strictly; null when it does not match.
     */
    public static Date StringToDate(String str, String pattern) {
        if (str == null || pattern == null) {
            return null;
        }
        // SimpleDateFormat is not thread-safe, so a new one is made for each call.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.CHINA);
        // Non-lenient parsing rejects out-of-range fields, e.g. "2024-02-30" gives null instead of
        // rolling into March.
        format.setLenient(false);
        try {
            return format.parse(str);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * The time is formatted in the device's default time zone.
     */
    public static String longToStr(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(time));
    }

    /**
     * Now in the pattern; a null pattern gives the default "yyyy-MM-dd HH:mm:ss".
     */
    public static String getCurrentTime(String pattern) {
        return longToStr(System.currentTimeMillis(), pattern == null ? DEFAULT_PATTERN : pattern);
    }

    /** Today as "yyyy-MM-dd" (the prefix of the day's log files). */
    public static String getToday() {
        return getCurrentTime("yyyy-MM-dd");
    }

    /** Now in milliseconds, as text. */
    public static String getTimestampStr() {
        return String.valueOf(System.currentTimeMillis());
    }

    public static Date add(Date date, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    /**
     * Milliseconds from time2 to time1 (both parsed by stringToDate); 0 when either does not
     * parse.
     */
    public static long diff(String time1, String time2) {
        Date date1 = stringToDate(time1);
        Date date2 = stringToDate(time2);
        if (date1 == null || date2 == null) {
            return 0;
        }
        // Negative when time1 is the earlier, e.g. "2024-03-01 10:00" minus "2024-03-01 10:05"
        // gives -300000.
        return date1.getTime() - date2.getTime();
    }

    /**
     * Calendar days from day2 to day1, e.g. ("2024-03-02", "2024-03-01") gives 1. Only the
     * leading "yyyy-MM-dd" of each is read; 0 when either does not parse.
     */
    public static long diff2(String day1, String day2) {
        if (day1 == null || day2 == null || day1.length() < 10 || day2.length() < 10) {
            return 0;
        }
        Date date1 = stringToDate(day1.substring(0, 10));
        Date date2 = stringToDate(day2.substring(0, 10));
        if (date1 == null || date2 == null) {
            return 0;
        }
        return diffWithDays(date1, date2);
    }

    /**
     * Calendar days from date2 to date1, negative when date1 is the earlier day.
     */
    public static int diffWithDays(Date date1, Date date2) {
        return (int) (dayNumber(date1.getTime()) - dayNumber(date2.getTime()));
    }

    /** Days since the epoch of the local calendar day holding time. */
    private static long dayNumber(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // The zone and DST offsets at that instant turn the time into local wall-clock
        // milliseconds, e.g. 00:30 on 1 March at UTC+8 is 16:30 on 29 February in UTC, and adding
        // 8 hours moves it back into 1 March's day.
        long offset = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
        // floorDiv, rather than plain division, keeps times before 1970 on the right day instead
        // of rounding toward zero.
        return Math.floorDiv(time + offset, ONE_DAY);
    }

    public static boolean isSameDay(long time1, long time2) {
        return dayNumber(time1) == dayNumber(time2);
    }

    public static boolean isToday(long time) {
        return isSameDay(time, System.currentTimeMillis());
    }

    public static boolean isYesterday(long time) {
        // The day counts must differ by exactly one, so a time from tomorrow is never yesterday.
        return dayNumber(System.currentTimeMillis()) - dayNumber(time) == 1;
    }

    /**
     * Compares with the current year, not with another date.
     */
    private static boolean isSameYear(long time) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        return now.get(Calendar.YEAR) == then.get(Calendar.YEAR);
    }

    /** Two chat messages close enough in time to share one time label. */
    public static boolean isCloseEnough(long time1, long time2) {
        // Symmetric, so the order of the two times does not matter; times exactly five minutes
        // apart are not close.
        return Math.abs(time1 - time2) < CLOSE_INTERVAL;
    }

    /** A message sent at msgTime can still be recalled. */
    public static boolean isCanBack(long msgTime) {
        // A msgTime in the future gives a negative difference and so still counts as recallable.
        return System.currentTimeMillis() - msgTime < RECALL_INTERVAL;
    }

    /** "星期一" … "星期日". */
    public static String getWeekStr(Date date) {
        return WEEK_NAMES[getWeek(date)];
    }

    /** Day of the week, 0 for Sunday to 6 for Saturday. */
    public static int getWeek(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.DAY_OF_WEEK) - 1;
    }

    /** Calendar of a "yyyy-MM-dd" day (midnight). */
    public static Calendar getTagTimeCal(String day) {
        Calendar calendar = Calendar.getInstance();
        // The day must parse; a null from stringToDate is not a valid argument to
        // Calendar.setTime.
        calendar.setTime(stringToDate(day));
        return calendar;
    }

    /** "yyyy-MM-dd" of a calendar. */
    public static String getTagTimeStr(Calendar calendar) {
        return longToStr(calendar.getTimeInMillis(), "yyyy-MM-dd");
    }

    /** Seconds as "mm:ss", e.g. 75 gives "01:15"; an hour or more counts on in minutes. */
    public static String toTime(int seconds) {
        return String.format(Locale.CHINA, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Time label: "HH:mm" today, "昨天 HH:mm", "MM-dd HH:mm" this year, else
     * "yyyy-MM-dd HH:mm".
     */
    public static String getTimestampString(Date date) {
        long time = date.getTime();
        // The checks run from nearest to farthest, so a time that is both today and this year gets
        // the shorter "HH:mm" form.
        if (isToday(time)) {
            return longToStr(time, "HH:mm");
        } else if (isYesterday(time)) {
            return longToStr(time, "昨天 HH:mm");
        } else if (isSameYear(time)) {
            return longToStr(time, "MM-dd HH:mm");
        }
        return longToStr(time, "yyyy-MM-dd HH:mm");
    }

    /**
     * Label in the chat between messages: "HH:mm" today, "昨天 HH:mm", the weekday within the
     * last week, "MM月dd日 HH:mm" this year, else "yyyy年MM月dd日 HH:mm".
     */
    public static String getChatDetailTime(Date date) {
        long time = date.getTime();
        // Whole local days between now and the message; a future time gives a negative count and
        // falls through to the year checks.
        long days = dayNumber(System.currentTimeMillis()) - dayNumber(time);
        if (days == 0) {
            return longToStr(time, "HH:mm");
        } else if (days == 1) {
            return longToStr(time, "昨天 HH:mm");
        } else if (days > 1 && days < 7) {
            return getWeekStr(date) + longToStr(time, " HH:mm");
        } else if (isSameYear(time)) {
            return longToStr(time, "MM月dd日 HH:mm");
        }
        return longToStr(time, "yyyy年MM月dd日 HH:mm");
    }

    /**
     * Label in the conversation list: "HH:mm" today, "昨天", the weekday within the last week,
     * else "yy/MM/dd".
     */
    public static String getConversationTime(Date date) {
        long time = date.getTime();
        long days = dayNumber(System.currentTimeMillis()) - dayNumber(time);
        if (days == 0) {
            return longToStr(time, "HH:mm");
        } else if (days == 1) {
            // Only the day is shown for yesterday, unlike getChatDetailTime, which adds the clock
            // time.
            return "昨天";
        } else if (days > 1 && days < 7) {
            return getWeekStr(date);
        }
        // Two-digit year, e.g. "24/03/01", used for everything a week or more away, including
        // other years.
        return longToStr(time, "yy/MM/dd");
    }

    /**
     * Label in mail and to-do lists: "HH:mm" today, "昨天", "MM-dd" this year, else
     * "yyyy-MM-dd".
     */
    public static String getMailTime(Date date) {
        long time = date.getTime();
        if (isToday(time)) {
            return longToStr(time, "HH:mm");
        } else if (isYesterday(time)) {
            return "昨天";
        } else if (isSameYear(time)) {
            return longToStr(time, "MM-dd");
        }
        return longToStr(time, "yyyy-MM-dd");
    }

    /** Clock time of a do-not-disturb bound, "HH:mm". */
    public static String getCalendarTimestampString1(Date date) {
        return longToStr(date.getTime(), "HH:mm");
    }

    /**
     * How long ago a post was published: "刚刚", "n分钟前", "n小时前", "昨天 HH:mm", then
     * "MM-dd HH:mm" this year, else "yyyy-MM-dd".
     */
    public static String timeAgo(long time) {
        long delta = System.currentTimeMillis() - time;
        // A future time gives a negative delta and so reads as "刚刚".
        if (delta < ONE_MINUTE) {
            return "刚刚";
        } else if (delta < ONE_HOUR) {
            return delta / ONE_MINUTE + "分钟前";
        } else if (isToday(time)) {
            // Reached only when at least an hour has passed and the time is still today, e.g. 150
            // minutes ago gives "2小时前" because the division truncates.
            return delta / ONE_HOUR + "小时前";
        } else if (isYesterday(time)) {
            // Ages of over an hour that fall on the previous local day switch from hours to the
            // clock time.
            return longToStr(time, "昨天 HH:mm");
        } else if (isSameYear(time)) {
            return longToStr(time, "MM-dd HH:mm");
        }
        return longToStr(time, "yyyy-MM-dd");
    }
}
