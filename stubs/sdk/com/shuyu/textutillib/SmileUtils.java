// Stand-in for GSYRickText's text utilities (com.shuyu.textutillib.SmileUtils): only setPattern and setAppSize, as the app calls them.
package com.shuyu.textutillib;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Holds the app's emoticon table (token pattern to drawable id) and the emoticon size in pixels
 * that the library's text helpers draw with.
 */
public class SmileUtils {

    private static Map<Pattern, Integer> emoticons = Collections.emptyMap();

    private static int appSize;

    public static void setPattern(Map<Pattern, Integer> pattern) {
        emoticons = new LinkedHashMap<Pattern, Integer>(pattern);
    }

    public static void setAppSize(int size) {
        appSize = size;
    }

    static Map<Pattern, Integer> getPattern() {
        return emoticons;
    }

    static int getAppSize() {
        return appSize;
    }
}
