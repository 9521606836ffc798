/*
 * Shared string constants used as keys and markers. Being static final String literals, they are
 * copied into each class that reads them when that class compiles, so a changed value only takes
 * effect in classes rebuilt afterwards. Two constants with the same value would be
 * indistinguishable to code that looks them up by value.
 */
package com.melmeza.base.constant;

public class UIConstant {

    /**账号被移除*/
    public static final String ACCOUNT_REMOVED = "account_removed";
    /**
     * Not interchangeable with TAG below: this holds item_tag, while TAG holds TAG.
     */
    public static final String Tag = "item_tag";
    /**企业简码*/
    public static final String COMPANY_CODE = "company_code";
    /**当前用户编号*/
    public static final String USER_CODE = "USER_CODE";
    /**Single_standard*/
    public static final String Single_standard = "Single_standard";
    /** 群总人数*/
    public static final String USER_COUNT = "user_count";
    /** 群组username*/
    public static final String GROUP_USERNAME = "item_groups";
    /** 新朋友username*/
    public static final String NEW_FRIENDS_USERNAME = "item_new_friends";
    /** 通知username*/
    public static final String NEW_FRIENDS_NOTIFY = "item_new_friends_notify";
    /**
     * Its value does not repeat its constant name, unlike the four keys that follow.
     */
    public static final String NEW_FRIENDS_PAIXU = "pai_xu";
    public static final String mechanism_in_common_use = "mechanism_in_common_use";
    public static final String synthesize = "synthesize";
    public static final String ALL = "ALL";
    public static final String CAL = "CAL";

    /** 添加用户信息*/
    public static final String ADD_USER_DATA = "ADD_USER_DATA";
    /**
     * is voice call tag in message attribute
     */
    public static final String MESSAGE_ATTR_IS_VOICE_CALL = "is_voice_call";

    /**
     * is video call tag in message attribute
     */
    public static final String MESSAGE_ATTR_IS_VIDEO_CALL = "is_video_call";

    /**
     * From here on, each value equals its constant name; for example, TAG_ID holds TAG_ID.
     */
    public static final String TAG = "TAG";
    public static final String TAG_ID = "TAG_ID";
    public static final String TAG_DATA = "TAG_DATA";
    public static final String TAG_SUB = "TAG_SUB";
    public static final String MY_CALENDAR_TAG = "MY_CALENDAR_TAG";
    public static final String TITLE = "TITLE";

    public static final String DATA = "DATA";
    /**通讯录推送日历消息Tag*/
    public static final String CAL_MESSAGE = "CAL_MESSAGE";
    /**
     * CALENDAR_MSG and CAL_MESSAGE are separate keys with different values.
     */
    public static final String CALENDAR_MSG = "CALENDAR_MSG";
    public static final String TYPE = "TYPE";
    public static final String ACTION = "ACTION";
    public static final String SERV_ID = "SERV_ID";
    /**通讯录公共信息Tag*/
    public static final String CC_TAG_ENTITY = "CC_TAG_ENTITY";
    public static final String CC_ADDRESS_TAG = "CC_ADDRESS_TAG";
    /**通讯录面板信息Tag*/
    public static final String CC_COMM_TAGS = "CC_COMM_TAGS";
    public static final String CC_OPEN_CAL_TAG = "CC_OPEN_CAL_TAG";
  /**通讯录面板引用关系Tag*/
    public static final String CC_COMM_TAGS_REFERENCE = "CC_COMM_TAGS_REFERENCE";
}
