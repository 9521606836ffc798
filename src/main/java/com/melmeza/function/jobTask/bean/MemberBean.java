/*
 * Key names for task member records, plus the three code strings that a member's MEMBER_TYPE value
 * can take.
 */
package com.melmeza.function.jobTask.bean;

import com.melmeza.base.bean.Bean;

public class MemberBean extends Bean {
	public static String KEY = "ID";
	public static String TASK_ID = "TASK_ID";
	public static String MEMBER = "MEMBER_CODE";
	public static String MEMBER_NAME = "MEMBER_NAME";
	public static String MEMBER_TYPE = "MEMBER_TYPE";

	public static String TYPE_CREATOR = "1";
	public static String TYPE_SYSTEM = "2";
	public static String TYPE_ORDINARY = "3";

}
