/*
 * Gives a name's whole pinyin by delegating to UserName2PinyinUtils.toPinyin.
 */
package com.melmeza.base.utils;

/**
 * Pinyin of a name for the sidebar filter; the conversion is UserName2PinyinUtils'.
 */
public class PinYin {

    /** Whole pinyin, lower case, without tones. */
    public static String getPinYin(String text) {
        return UserName2PinyinUtils.toPinyin(text);
    }
}
