/*
 * Maps integer error codes 1 through 6 to fixed Chinese messages and returns an empty string for
 * any other code.
 */
package com.melmeza.function.webrtc.manager;

public class ErrorManager {

	public static String getErrorMsg(int code) {
		switch (code) {
		case 1:
			return "传递的参数为空";
		case 2:
			return "通话已结束";
		case 3:
			return "系统中没有这个用户";
		case 4:
			return "用户不在会议中";
		case 5:
			return "当前用户没有管理员权限";
		case 6:
			return "用户已经在会议中";
		}
		return "";
	}
}
