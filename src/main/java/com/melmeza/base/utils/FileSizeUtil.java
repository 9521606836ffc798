/*
 * Measures bytes on disk with a recursive walk (sizeOf). The result is given either as a number in
 * a chosen unit or, through TextFormater, as text in a fitting unit. Both public methods take a
 * path and share the same walk.
 */
package com.melmeza.base.utils;

import java.io.File;

/**
 * Size of a file or of a folder with everything in it.
 */
public class FileSizeUtil {

    /**
     * Unit codes for getFileOrFilesSize; any other value, 1 included, leaves the count in bytes.
     */
    private static final int SIZETYPE_KB = 2;
    private static final int SIZETYPE_MB = 3;
    private static final int SIZETYPE_GB = 4;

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
        // Rounds to two decimals by scaling: 1,234,567 bytes as MB is 1.1773..., times 100 is
        // 117.73, rounded to 118, divided back to 1.18.
        return Math.round(value * 100) / 100d;
    }

    /** Size in the largest fitting unit, e.g. "12.34KB"; "0B" for nothing. */
    public static String getAutoFileOrFilesSize(String path) {
        return TextFormater.getDataSize(sizeOf(new File(path)));
    }

    /** Bytes in a file, or in a folder with everything in it. */
    public static long sizeOf(File file) {
        // A plain file counts its own length; anything else is treated as a folder.
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        // listFiles gives null for a path that does not exist or cannot be listed, so such a path
        // counts as 0 bytes; an empty folder also gives 0.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }
}
