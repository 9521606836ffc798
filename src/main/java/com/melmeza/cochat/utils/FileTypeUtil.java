/*
 * Maps a file suffix to a MIME type through Android's MimeTypeMap, with one fixed answer for apk.
 */
package com.melmeza.cochat.utils;

import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * MIME type of a file from its suffix (".apk", ".pdf" …), for opening a downloaded file.
 */
public class FileTypeUtil {

    /** suffix: with or without the leading dot; an unknown suffix gives the wildcard type. */
    public static String getType(String suffix) {
        // Dot and case are removed before lookup, e.g. ".PDF" becomes "pdf", which gives
        // "application/pdf". suffix must not be null.
        String ext = suffix.startsWith(".") ? suffix.substring(1) : suffix;
        ext = ext.toLowerCase(Locale.ROOT);
        // Answered directly, without asking MimeTypeMap.
        if ("apk".equals(ext)) {
            return "application/vnd.android.package-archive";
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return type == null ? "*/*" : type;
    }
}
