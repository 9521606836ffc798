/*
 * Remembers the last wall-clock time recorded for each string key and reports whether an interval
 * has passed since then; putCurrentTime records, exceed checks, and a key never recorded always
 * counts as exceeded.
 */
package com.melmeza.base.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TimeIntervalValidator {
    private static Map<String, Long> times = new ConcurrentHashMap<>();
    /**
     * Default interval of two hours: 1000 * 60 * 60 * 2 = 7,200,000 ms.
     */
    private static long MAX_VALUE = 1000 * 60 * 60 * 2;

    public static boolean exceed(String key) {
        Long oldTime = times.get(key);
        if (oldTime == null) {
            return true;
        }

        long current = System.currentTimeMillis();
        if (current - oldTime > MAX_VALUE) {
            return true;
        }
        return false;
    }

    public static boolean exceed(String key, long time) {
        Long oldTime = times.get(key);
        if (oldTime == null) {
            return true;
        }

        long current = System.currentTimeMillis();
        // The comparison is strict, so stored 1,000, time 500 and now 1,500 gives false.
        if (current - oldTime > time) {
            return true;
        }
        return false;


    }

    public static void putCurrentTime(String key) {
        times.put(key, System.currentTimeMillis());
    }

    public static void clear() {
        times.clear();
    }

}
