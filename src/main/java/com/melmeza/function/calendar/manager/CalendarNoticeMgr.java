/*
 * Holds the field-name constants used for calendar notice records, reached through one lazily
 * created instance. getInstance creates the instance on its first call and returns that same
 * object on later calls. The constants are static, so they can also be read without calling
 * getInstance.
 */
package com.melmeza.function.calendar.manager;

public class CalendarNoticeMgr {
    private static CalendarNoticeMgr instance;

    public static CalendarNoticeMgr getInstance() {
        // Creation is not synchronized, so only the null check decides whether a new instance is
        // made.
        if (instance == null) {
            instance = new CalendarNoticeMgr();
        }
        return instance;
    }
    public final static  String TIME_STAMP="TIME_STAMP";
    public final static  String CALNOTICE_ID="CALNOTICE_ID";
    public final static  String USER_DEPT="USER_DEPT";
    public final static  String CLIENT_ID="CLIENT_ID";
    public final static  String S_TIME="S_TIME";
    public final static  String FULL_DAY="FULL_DAY";
    public final static  String DONE_USERS_NAME="DONE_USERS_NAME";
    public final static  String USER_POST="USER_POST";
    public final static  String E_TIME="E_TIME";
    public final static  String CAL_POSITION="CAL_POSITION";
    public final static  String C_TIME="C_TIME";
    public final static  String F_NAME="F_NAME";
    public final static  String CAL_SUMMARY="CAL_SUMMARY";
    public final static  String F_CODE="F_CODE";
    public final static  String CAL_TITLE="CAL_TITLE";
    public final static  String CAL_LINK="CAL_LINK";
}
