/*
 * Small calendar helpers: one orders the keys of a date-keyed map into a caller's list, the other
 * counts whole-day steps between two Calendars.
 */
package com.melmeza.function.calendar;

import com.melmeza.base.bean.Bean;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CalDataUtil {

    /**
     * Replaces the contents of calKeys with the map's keys and sorts them by their first 10
     * characters. Every key must be at least 10 characters long, or substring throws. Keys with
     * the same 10-character prefix keep their map iteration order, because Collections.sort is
     * stable.
     */
    public static void sort(HashMap<String, List<Bean>> calMapList, List<String> calKeys) {
        Iterator<Map.Entry<String, List<Bean>>> iter = calMapList.entrySet().iterator();
        Map.Entry<String, List<Bean>> entry;
        calKeys.clear();
        while (iter.hasNext()) {
            entry = iter.next();
            String key = entry.getKey();
            calKeys.add(key);
        }
        Collections.sort(calKeys, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return lhs.substring(0, 10).compareTo(rhs.substring(0, 10));
            }
        });
    }

    /**
     * 计算两个日期直接的差值
     *
     * @param startTime
     * @param endTime
     * @return
     */
    public static int getTimeInterval(Calendar startTime, Calendar endTime) {
        // Advances startTime itself by one day per step, so the caller's Calendar is changed. A
        // partial day counts as a full one: a start at day 1 00:00 and an end at day 3 12:00 gives
        // 3. The result is 0 when the start is not before the end.
        int n = 0;
        while (startTime.before(endTime)) {
            n++;
            startTime.add(Calendar.DAY_OF_YEAR, 1);
        }
        return n;
    }
}
