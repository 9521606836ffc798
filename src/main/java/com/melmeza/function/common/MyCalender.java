/*
 * Builds month descriptions for the date picker. getMonth fills a CalenderList with the year, the
 * month, its day count and the weekday of its first day, and getAllList2 calls it once for each
 * month between two dates. The Sunday and Saturday lists are worked out from startDay and days
 * alone, so they need a CalenderList that getMonth filled.
 */
package com.melmeza.function.common;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Month model of the date picker: weeks start on Sunday.
 */
public class MyCalender {

    /** The month of the given year and month (1..12). */
    private CalenderList getMonth(int year, int month) {
        Calendar cal = Calendar.getInstance();
        // clear() resets every field first, so the date depends only on the values set below and
        // not on the current time.
        cal.clear();
        // Calendar months count from 0, so month 1 becomes 0.
        cal.set(year, month - 1, 1);
        CalenderList calenderList = new CalenderList();
        calenderList.year = year;
        calenderList.month = month;
        calenderList.days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        // startDay is a Calendar weekday constant, from SUNDAY (1) to SATURDAY (7).
        calenderList.startDay = cal.get(Calendar.DAY_OF_WEEK);
        return calenderList;
    }

    /** The current month. */
    public CalenderList getCurrentDate() {
        Calendar now = Calendar.getInstance();
        return getMonth(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);
    }

    /** Every month from the month of start to the month of end, both included, in order. */
    public ArrayList<CalenderList> getAllList2(Date start, Date end) {
        ArrayList<CalenderList> list = new ArrayList<>();
        Calendar from = Calendar.getInstance();
        from.setTime(start);
        Calendar to = Calendar.getInstance();
        to.setTime(end);
        int year = from.get(Calendar.YEAR);
        int month = from.get(Calendar.MONTH) + 1;
        int endYear = to.get(Calendar.YEAR);
        int endMonth = to.get(Calendar.MONTH) + 1;
        // Only (year, month) pairs are compared, so the days of start and end make no difference.
        // November of one year to February of the next gives 4 entries. A start month after the
        // end month gives an empty list.
        while (year < endYear || (year == endYear && month <= endMonth)) {
            list.add(getMonth(year, month));
            month++;
            if (month > 12) {
                month = 1;
                year++;
            }
        }
        return list;
    }

    /** Days of the month that are Sundays. */
    public ArrayList<Integer> getSundayList(CalenderList calenderList) {
        return getWeekdayList(calenderList, Calendar.SUNDAY);
    }

    /** Days of the month that are Saturdays. */
    public ArrayList<Integer> getSaturDayList(CalenderList calenderList) {
        return getWeekdayList(calenderList, Calendar.SATURDAY);
    }

    private ArrayList<Integer> getWeekdayList(CalenderList calenderList, int weekday) {
        ArrayList<Integer> days = new ArrayList<>();
        // The +7 keeps the left side of % non-negative, because Java's % keeps the sign. For a
        // month starting on a Wednesday (startDay 4), Saturday (7) gives (7-4+7)%7+1 = 4, so 4,
        // 11, 18 and 25, and Sunday (1) gives (1-4+7)%7+1 = 5.
        int first = (weekday - calenderList.startDay + 7) % 7 + 1;
        for (int day = first; day <= calenderList.days; day += 7) {
            days.add(day);
        }
        return days;
    }
}
