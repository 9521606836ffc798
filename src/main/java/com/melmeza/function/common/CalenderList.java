package com.melmeza.function.common;

/**
 * One month of the date picker.
 */
public class CalenderList {
    public int year;
    /** 1..12 */
    public int month;
    /** Number of days of the month. */
    public int days;
    /** Weekday column of the 1st, 1 (Sunday) .. 7 (Saturday). */
    public int startDay;
}
