/*
 * Formats byte counts as B, KB, MB or GB text with two decimals, using 1024-based units.
 */
package com.melmeza.base.utils;

import java.util.Locale;

/**
 * Byte counts for display.
 */
public class TextFormater {

    private static final long KB = 1024;
    private static final long MB = KB * 1024;
    private static final long GB = MB * 1024;

    /** "512B", "1.50KB", "2.00MB", "1.20GB". */
    public static String getDataSize(long size) {
        // Anything below 1024, negative sizes included, is printed as whole bytes, such as "512B".
        if (size < KB) {
            return size + "B";
        }
        return getKBDataSize(size);
    }

    /** Like getDataSize with kilobytes as the smallest unit: 300 bytes give "0.29KB". */
    public static String getKBDataSize(long size) {
        if (size < MB) {
            // Locale.ROOT keeps '.' as the decimal separator: 1536 bytes gives "1.50KB".
            return String.format(Locale.ROOT, "%.2fKB", size / (double) KB);
        } else if (size < GB) {
            return String.format(Locale.ROOT, "%.2fMB", size / (double) MB);
        }
        // GB is the largest unit, so 2 TiB prints as "2048.00GB".
        return String.format(Locale.ROOT, "%.2fGB", size / (double) GB);
    }
}
