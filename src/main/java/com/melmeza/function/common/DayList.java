package com.melmeza.function.common;

/**
 * One cell of the date picker grid: a day (day "" for a month heading or a blank cell) and how it
 * is shown.
 */
public class DayList {
    public int year;
    /** 1..12 */
    public int month;
    /** Day of the month as text, "" for headings and blanks. */
    public String day;
    public boolean isChooseItem;
    public boolean isHaveData;
    public boolean isHoliday;
    public boolean isSaturday;
    public boolean isSunday;
}
