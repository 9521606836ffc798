/*
 * Gives compile-time switches for optional modules; every getter returns its constant, which is
 * always true here.
 */
package com.melmeza.function.utils;

/**
 * Module switches of this build: a module turned off here disappears from the screens that ask.
 */
public class FunctionModuleIsShowUtils {

    /** 同事圈 (moments among colleagues). */
    private static final boolean SHOW_TEAM_CIRCLE = true;
    /** 工作圈 (work moments, task feeds). */
    private static final boolean SHOW_WORK_CIRCLE = true;
    /** 日程 (calendar). */
    private static final boolean SHOW_CAL_CONTENT = true;
    /** 笔记 (notes). */
    private static final boolean SHOW_NOTE_CONTENT = true;
    /** 已读回执 (read receipts). */
    private static final boolean SHOW_READ_CONTENT = true;

    /**
     * Because the value is a constant, a caller that checks it always takes the same branch until
     * the constant is changed and the app is rebuilt.
     */
    public static boolean isShowTeamCircle() {
        return SHOW_TEAM_CIRCLE;
    }

    public static boolean isShowWorkCircle() {
        return SHOW_WORK_CIRCLE;
    }

    public static boolean isShowCALContent() {
        return SHOW_CAL_CONTENT;
    }

    public static boolean isShowNoteContent() {
        return SHOW_NOTE_CONTENT;
    }

    /**
     * The read receipt switch works the same way: callers always see true.
     */
    public static boolean isShowReadContent() {
        return SHOW_READ_CONTENT;
    }
}
