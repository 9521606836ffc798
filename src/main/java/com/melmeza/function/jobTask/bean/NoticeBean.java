/*
 * Key names for a notice's MESSAGE and USER_CODE values.
 */
package com.melmeza.function.jobTask.bean;

public class NoticeBean {

	public static final String MESSAGE = "MESSAGE";
	public static final String USER_CODE = "USER_CODE";

}
