/*
 * Turns numeric status and error codes into fixed Chinese display messages through two independent
 * static lookups that keep no state.
 */
package com.melmeza.function;

public class StausManager {

    /**
     * Status codes 1 to 5 each map to one message; any other code, including 0 or negatives,
     * yields an empty string rather than null.
     */
    public static String getStausMsg(int statusCode) {
        String msg = "";
        switch (statusCode) {
            case 1:
                msg = "链接中";break;
            case 2:
                msg = "已加入";break;
            case 3:
                msg = "已拒绝";break;
            case 4:
                msg = "已退出";break;
            case 5:
                msg = "正在忙";break;
            default:
                msg = "";
        }
        return msg;
    }

    /**
     * Error codes 1 to 6 map to messages; an unknown code returns an empty string, so callers can
     * test for emptiness instead of null.
     */
    public static String getErrorMsg(int errorCode) {
        String msg = "";
        switch (errorCode) {
            case 1:
                msg = "传递的参数为空";break;
            case 2:
                msg = "会议已结束";break;
            case 3:
                msg = "系统中没有这个用户";break;
            case 4:
                msg = "用户不在会议中";break;
            case 5:
                msg = "当前用户没有管理员权限";break;
            case 6:
                msg = "用户已经在会议中";break;
            default:
                msg = "";
        }
        return msg;
    }
}
