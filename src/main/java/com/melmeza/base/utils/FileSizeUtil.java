package com.melmeza.base.utils;

import java.io.File;
import java.util.Locale;

/**
 * Size of a file or of a folder with everything in it.
 */
public class FileSizeUtil {

    public static final int SIZETYPE_B = 1;
    public static final int SIZETYPE_KB = 2;
    public static final int SIZETYPE_MB = 3;
    public static final int SIZETYPE_GB = 4;

    /** Size in the unit of sizeType (1 B, 2 KB, 3 MB, 4 GB), to two decimals. */
    public static double getFileOrFilesSize(String path, int sizeType) {
        long size = sizeOf(new File(path));
        double value;
        switch (sizeType) {
            case SIZETYPE_KB:
                value = size / 1024d;
                break;
            case SIZETYPE_MB:
                value = size / (1024d * 1024);
                break;
            case SIZETYPE_GB:
                value = size / (1024d * 1024 * 1024);
                break;
            default:
                value = size;
        }
        return Math.round(value * 100) / 100d;
    }

    /** Size in the largest fitting unit, e.g. "12.34KB"; "0B" for nothing. */
    public static String getAutoFileOrFilesSize(String path) {
        long size = sizeOf(new File(path));
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return String.format(Locale.ROOT, "%.2fKB", size / 1024d);
        } else if (size < 1024L * 1024 * 1024) {
            return String.format(Locale.ROOT, "%.2fMB", size / (1024d * 1024));
        }
        return String.format(Locale.ROOT, "%.2fGB", size / (1024d * 1024 * 1024));
    }

    private static long sizeOf(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }
}
