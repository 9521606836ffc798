/*
 * Turns numeric codes into fixed Chinese display text through two static switches; any code not
 * listed, including 0, yields an empty string, never null.
 */
package com.melmeza.function.webrtc.manager;

public class StausManager {

    public StausManager() {
    }
    /**
     * Codes 1 to 6 mean empty parameters, meeting ended, unknown user, user not in the meeting, no
     * admin rights, and user already in the meeting.
     */
    public static String getErrorMsg(int status) {
        switch (status) {
            case 1:
                return "传递的参数为空";
            case 2:
                return "会议已结束";
            case 3:
                return "系统中没有这个用户";
            case 4:
                return "用户不在会议中";
            case 5:
                return "当前用户没有管理员权限";
            case 6:
                return "用户已经在会议中";
            default:
                return "";
        }
    }

    /**
     * Codes 1 to 5 mean connecting, joined, rejected, exited and busy.
     */
    public static String getStausMsg(int status) {
        switch (status) {
            case 1:
                return "链接中";
            case 2:
                return "已加入";
            case 3:
                return "已拒绝";
            case 4:
                return "已退出";
            case 5:
                return "正在忙";
            default:
                return "";
        }
    }
}
