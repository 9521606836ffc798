/*
 * Routes plan reminders to the system calendar through LocalCalendarUtils. setAlarm decides
 * whether a plan bean gets a reminder at all, while the update and cancel methods pass changed or
 * removed plans straight through.
 */
package com.melmeza.cochat.calendar;

import android.content.Context;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.function.calendar.manager.CalendarManager;

import java.util.Date;

/**
 * 设置计划闹钟提醒
 */
public class AlarmHelper {

    public static void setAlarmTime(Context context, long timeInMillis, Bean bean) {
        LocalCalendarUtils.addCalendarEvent(context, bean);
    }

    /**
     * 更改提醒时间
     */
    public static void updateAlarmTime(Context context, Bean oldBean, Bean newbean){

        LocalCalendarUtils.changeCalendarEvent(context,oldBean,newbean);
    }
    /**
     *  删除提醒
     */
    public static void cancelAlarm(Context context, Bean bean) {
        LocalCalendarUtils.deleteCalendarEvent(context, bean);
    }

    /**
     *  设置提醒闹钟
     */
    public static void setAlarm(Context context, Bean bean){

        // Parses CAL_START_TIME, and treats the value CalendarManager returns for the CAL_REMIND
        // id as a minute count. For example, a start of 10:00 with a result of 15 gives an alarm
        // time of 09:45.
        Date date = DateUtils.stringToDate(bean.getStr("CAL_START_TIME"));
        //计划开始时间-提前提醒的分钟数=设置的闹钟时间
        long alarmTime = date.getTime() - CalendarManager.getRemindTimeStrByid(Integer.parseInt(bean.getStr("CAL_REMIND")))*60*1000;
        // Nothing is scheduled when that alarm time has already passed or the minute count is zero
        // or less; otherwise the plan is added as a system calendar event.
        if ((alarmTime - System.currentTimeMillis()) > 0) {
            if(CalendarManager.getRemindTimeStrByid(Integer.parseInt(bean.getStr("CAL_REMIND")))>0){
                    AlarmHelper.setAlarmTime(context, alarmTime, bean);
            }
        }
    }


}
