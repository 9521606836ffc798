/*
 * Shared string keys and tags for calendar screens, plus one mutable static flag.
 */
package com.melmeza.function.calendar.manager;

public class UiTag {
    public static final String CALENDAR_UPDATE_TAG = "calendar";
    public static final String CALENDAR_SAVE_MY_TAG = "cal_save_my";
    public static final String USER_CODE = "USER_CODE";
    public static final String TAG_ID = "TAG_ID";
    public static final String SERV_ID = "SERV_ID";
    public static final String USER_NAME = "USER_NAME";
    public static final String WEEKORMOUTH = "WEEKORMOUTH";

    /**
     * Not final and static, so every reader in the process sees the last value written by any
     * code; it starts as false.
     */
    public static boolean WEEKORMOUTHBOOLEAN =false;
    public static  final String USER_NAMES = "USER_NAMES";
    public static  final String CALSORTTYPE = "CALSORTTYPE";
    public static  final String USER_CODES = "USER_CODES";
}
