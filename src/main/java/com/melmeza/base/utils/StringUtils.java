/*
 * Null-safe emptiness checks, digit and substring helpers, regex checks for phone numbers and
 * passwords, a password strength score built from four character-class patterns, and a URL query
 * lookup.
 */
package com.melmeza.base.utils;

import java.util.regex.Pattern;

/**
 * Empty checks and small text validators.
 */
public class StringUtils {

    /** 11-digit mainland mobile number. */
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");
    /** 6 to 20 characters without spaces, holding both a letter and a digit. */
    private static final Pattern PASSWORD = Pattern.compile("^(?=.*[A-Za-z])(?=.*\\d)\\S{6,20}$");

    /**
     * The four class patterns are only searched with find in getPswdStrength, so a single
     * occurrence anywhere counts.
     */
    private static final Pattern DIGIT = Pattern.compile("\\d");
    private static final Pattern LOWER = Pattern.compile("[a-z]");
    private static final Pattern UPPER = Pattern.compile("[A-Z]");
    /**
     * A set of ASCII punctuation; spaces and non-ASCII symbols count as no class.
     */
    private static final Pattern SYMBOL = Pattern.compile("[-`=\\\\\\[\\];',./~!@#$%^&*()_+|{}:\"<>?]");

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * Whether the text is one or more digits only.
     */
    public static boolean isNumbers(String str) {
        if (isEmpty(str)) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            // Character.isDigit also accepts non-ASCII digits such as full-width ones.
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * substring that clamps start and end to the text, "" for null.
     */
    public static String subString(String str, int start, int end) {
        if (str == null) {
            return "";
        }
        // Both bounds are clamped into the text and end never falls below start: "hello" with (-2,
        // 10) gives "hello", and with (4, 2) gives "".
        int from = Math.max(0, Math.min(start, str.length()));
        int to = Math.max(from, Math.min(end, str.length()));
        return str.substring(from, to);
    }

    /**
     * Password strength 0 to 4 from the length and how many of the classes digit, lower case,
     * upper case and punctuation occur: 4 for 6+ characters with 3+ classes, 3 for 12+ with 2+,
     * 2 for 6+ with 2+, 0 for "", otherwise 1.
     */
    public static int getPswdStrength(String pswd) {
        if (isEmpty(pswd)) {
            return 0;
        }
        int classes = 0;
        for (Pattern p : new Pattern[]{DIGIT, LOWER, UPPER, SYMBOL}) {
            if (p.matcher(pswd).find()) {
                classes++;
            }
        }
        int length = pswd.length();
        // The checks run from the strongest down: "Abc123" has 3 classes and scores 4, "abc123"
        // scores 2, "abcdefghij12" scores 3, and "abcdef" scores 1.
        if (length >= 6 && classes >= 3) {
            return 4;
        } else if (length >= 12 && classes >= 2) {
            return 3;
        } else if (length >= 6 && classes >= 2) {
            return 2;
        }
        return 1;
    }

    public static boolean regularVerifiPSWD(String pswd) {
        // matches needs the whole text to fit the pattern, and null is rejected before matching.
        return pswd != null && PASSWORD.matcher(pswd).matches();
    }

    public static boolean regularVerifiPhoneNum(String phone) {
        return phone != null && PHONE.matcher(phone).matches();
    }

    /**
     * The value of key in a URL's parameters ("...?a=1&key=value"), "" when absent.
     */
    public static String getValueFromUrl(String url, String key) {
        if (isEmpty(url) || isEmpty(key)) {
            return "";
        }
        // Without a '?', the whole text is read as the parameter list, so "a=1&b=2" works as well
        // as a full URL.
        String query = url.indexOf('?') >= 0 ? url.substring(url.indexOf('?') + 1) : url;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            // The first pair whose name equals the key wins, and eq > 0 skips pairs with an empty
            // name; the value is returned as written, without decoding.
            if (eq > 0 && pair.substring(0, eq).equals(key)) {
                return pair.substring(eq + 1);
            }
        }
        return "";
    }
}
