/*
 * Gives initials and whole pinyin of Chinese text, all by delegating to UserName2PinyinUtils and
 * only changing the case of the initials.
 */
package com.melmeza.base.utils;

import java.util.Locale;

/**
 * Chinese to pinyin for sorting and indexing contacts; the conversion itself is
 * UserName2PinyinUtils' (with its surname readings).
 */
public class Trans2PinYin {

    /**
     * A shared, stateless instance; every conversion method is static and works without it.
     */
    private static final Trans2PinYin instance = new Trans2PinYin();

    public static Trans2PinYin getInstance() {
        return instance;
    }

    /** First letters, lower case: "张三" gives "zs". */
    public static String toShouzimu(String text) {
        return UserName2PinyinUtils.toPinyinHead(text).toLowerCase(Locale.ROOT);
    }

    /** First letters, upper case: "张三" gives "ZS". */
    public static String toShouzimuCapital(String text) {
        return UserName2PinyinUtils.toPinyinHead(text).toUpperCase(Locale.ROOT);
    }

    /** Whole pinyin without tones: "张三" gives "zhangsan". */
    public static String toQuanpin(String text) {
        return UserName2PinyinUtils.toPinyin(text);
    }

    /** Whole pinyin, for matching what is typed against a name. */
    public static String convertAll(String text) {
        // Returns the same as toQuanpin.
        return UserName2PinyinUtils.toPinyin(text);
    }
}
