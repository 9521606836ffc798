/*
 * Produces note timestamps with millisecond precision and turns a stored stamp back into a short
 * display string whose form depends on how recent it is.
 */
package com.melmeza.function.note.util;

import com.melmeza.base.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NoteDate {
    public static String getCurrentTime() {
        return DateUtils.getCurrentTime("yyyy-MM-dd HH:mm:ss:SSS");
    }

    public static String getShowTime(String stamp) {
        Date date = DateUtils.stringToDate(stamp);
        long time = date.getTime();
        String format = "yy/MM/dd";
        // Today shows only HH:mm, yesterday shows the literal prefix followed by HH:mm, and
        // anything older shows yy/MM/dd.
        if (DateUtils.isToday(time)) {
            format = "HH:mm";
        } else if (DateUtils.isYesterday(time)) {
            format = "昨天HH:mm";
        } else {
            format = "yy/MM/dd";
        }
        return new SimpleDateFormat(format, Locale.CHINA).format(date);
    }
}
