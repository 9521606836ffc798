/*
 * Key names for task records: the task's name, content, cover, icon and client ID, the member
 * lists sent when saving a task, and three red-dot flag keys.
 */
package com.melmeza.function.jobTask.bean;

import com.melmeza.base.bean.Bean;

public class TaskBean extends Bean {

	/** 新动态红点标志 */
	public static final String NEW_FEED_RED = "RED_FLAG";
	/** 未读回复红点标志 */
	public static final String REPLY_RED = "UNREAD";
	/** 变更红点标志 */
	public static final String MODIFY_RED = "RED_DETAIL_FLAG";

	public static String KEY = "ID";
	/** 任务名称 */
	public static String NAME = "NAME";
	/** 添加成员 */
	public static String ADD_MEMBERS = "ADD_MEMBERS";
	/** 移除成员 */
	public static String REMOVE_MEMBERS = "REMOVE_MEMBERS";
	public static String TEXT = "CONTENT";
	public static String CLIENT_ID = "CLIENT_ID";
	public static String COVER_IMAGE = "COVER_IMAGE_ID";
	public static String ICON_ID = "ICON_ID";
	/**
	 * This holds the same string as MODIFY_RED, so both constants name one key.
	 */
	public static String RED_DETAIL_FLAG = "RED_DETAIL_FLAG";
	public static String LAST_NOTICE = "LAST_NOTICE";

}
