/*
 * matches() needs the whole string, so "13800000000" passes, while "+8613800000000" or one with
 * spaces does not; null gives false.
 */
package com.melmeza.cochat.utils;

import java.util.regex.Pattern;

/**
 * Whether a login name is a mainland mobile number (11 digits, 1 then 3-9).
 */
public class PhoneFormatCheckUtils {
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    public static boolean isPhoneLegal(String str) {
        return str != null && MOBILE.matcher(str).matches();
    }
}
