package com.melmeza.function.common;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TreeSet;

/**
 * Japanese national holidays (国民の祝日) for the date picker, by the rules of the Holiday Act:
 * fixed days, "Happy Monday" days, the equinoxes (astronomical approximation, valid 1980-2099),
 * substitute holidays (振替休日) for a holiday on a Sunday, and citizens' holidays (国民の休日)
 * between two holidays.
 */
public class JapaneseHolidayUtils {

    /**
     * The holidays of one month (1..12), in date order, each a Calendar at midnight.
     */
    public static List<Calendar> getHolidaysOf(int year, int month) {
        List<Calendar> result = new ArrayList<>();
        for (int dayOfYear : getHolidaysOfYear(year)) {
            Calendar cal = Calendar.getInstance();
            cal.clear();
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.DAY_OF_YEAR, dayOfYear);
            if (cal.get(Calendar.MONTH) + 1 == month) {
                result.add(cal);
            }
        }
        return result;
    }

    /** Days of the year (Calendar.DAY_OF_YEAR) that are holidays. */
    private static TreeSet<Integer> getHolidaysOfYear(int year) {
        TreeSet<Integer> days = new TreeSet<>();
        // 元日
        days.add(dayOfYear(year, 1, 1));
        // 成人の日
        days.add(year >= 2000 ? nthMonday(year, 1, 2) : dayOfYear(year, 1, 15));
        // 建国記念の日
        days.add(dayOfYear(year, 2, 11));
        // 天皇誕生日
        if (year >= 2020) {
            days.add(dayOfYear(year, 2, 23));
        } else if (year >= 1989 && year <= 2018) {
            days.add(dayOfYear(year, 12, 23));
        }
        // 春分の日
        days.add(dayOfYear(year, 3, equinoxDay(year, 20.8431)));
        // 昭和の日 (みどりの日 until 2006)
        days.add(dayOfYear(year, 4, 29));
        // 憲法記念日, みどりの日 (from 2007), こどもの日
        days.add(dayOfYear(year, 5, 3));
        if (year >= 2007) {
            days.add(dayOfYear(year, 5, 4));
        }
        days.add(dayOfYear(year, 5, 5));
        // 海の日
        if (year == 2020) {
            days.add(dayOfYear(year, 7, 23));
        } else if (year == 2021) {
            days.add(dayOfYear(year, 7, 22));
        } else if (year >= 2003) {
            days.add(nthMonday(year, 7, 3));
        } else if (year >= 1996) {
            days.add(dayOfYear(year, 7, 20));
        }
        // 山の日
        if (year == 2020) {
            days.add(dayOfYear(year, 8, 10));
        } else if (year == 2021) {
            days.add(dayOfYear(year, 8, 8));
        } else if (year >= 2016) {
            days.add(dayOfYear(year, 8, 11));
        }
        // 敬老の日
        days.add(year >= 2003 ? nthMonday(year, 9, 3) : dayOfYear(year, 9, 15));
        // 秋分の日
        days.add(dayOfYear(year, 9, equinoxDay(year, 23.2488)));
        // スポーツの日 (体育の日 until 2019)
        if (year == 2020) {
            days.add(dayOfYear(year, 7, 24));
        } else if (year == 2021) {
            days.add(dayOfYear(year, 7, 23));
        } else {
            days.add(year >= 2000 ? nthMonday(year, 10, 2) : dayOfYear(year, 10, 10));
        }
        // 文化の日, 勤労感謝の日
        days.add(dayOfYear(year, 11, 3));
        days.add(dayOfYear(year, 11, 23));
        // 即位の日, 即位礼正殿の儀
        if (year == 2019) {
            days.add(dayOfYear(year, 5, 1));
            days.add(dayOfYear(year, 10, 22));
        }

        TreeSet<Integer> result = new TreeSet<>(days);
        // 国民の休日: a weekday whose day before and day after are both holidays
        for (int day : days) {
            int between = day + 1;
            if (days.contains(between + 1) && !days.contains(between) && weekday(year, between) != Calendar.SUNDAY) {
                result.add(between);
            }
        }
        // 振替休日: a holiday on a Sunday moves to the next day that is not a holiday
        for (int day : days) {
            if (weekday(year, day) == Calendar.SUNDAY) {
                int substitute = day + 1;
                while (result.contains(substitute)) {
                    substitute++;
                }
                result.add(substitute);
            }
        }
        return result;
    }

    /** Day of month of an equinox: base + 0.242194 (year - 1980) - leap days since 1980. */
    private static int equinoxDay(int year, double base) {
        return (int) (base + 0.242194 * (year - 1980)) - (year - 1980) / 4;
    }

    private static int dayOfYear(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, day);
        return cal.get(Calendar.DAY_OF_YEAR);
    }

    private static int nthMonday(int year, int month, int n) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, 1);
        int first = (Calendar.MONDAY - cal.get(Calendar.DAY_OF_WEEK) + 7) % 7 + 1;
        return dayOfYear(year, month, first + (n - 1) * 7);
    }

    private static int weekday(int year, int dayOfYear) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.DAY_OF_YEAR, dayOfYear);
        return cal.get(Calendar.DAY_OF_WEEK);
    }
}
