/*
 * Mirrors app schedule Beans into the Android system calendar through the content resolver. Adding
 * first ensures a calendar row exists (creating one as a sync adapter if none does), then inserts
 * the event and a reminder for it. Delete and change look up the existing event by title and
 * location, where location holds CAL_CONTENT, after the same <br> to newline conversion used when
 * inserting. Returned Cursors stay open and positioned on the match, so callers must close them.
 */
package com.melmeza.function.calendar;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import me.leolin.shortcutbadger.util.CloseHelper;

/**
 * 同步系统日历
 * 
 */
public class LocalCalendarUtils {

    /**
     * These values are used only by addCalendarAccount; checkCalendarAccount does not filter by
     * them, so an existing calendar from any account is reused.
     */
    private static String calendarsName = "test";

    private static String calendarsAccountName = "localuser";

    private static String calendarsAccountType = "com.android.exchange";

    private static String calendarsDisplayName = "测试账户";

    /**
     * Raw provider URIs for calendars, events and reminders, parsed on each use.
     */
    private static String calanderUrl = "content://com.android.calendar/calendars";

    private static String calanderEventUrl = "content://com.android.calendar/events";

    private static String calanderRemiderUrl = "content://com.android.calendar/reminders";

    /**
     * Returns the _ID of the first calendar row of any account, or -1 when the query yields null
     * or no rows.
     */
    private static int checkCalendarAccount(Context context) {
        Cursor cursor = context.getContentResolver().query(Uri.parse(calanderUrl), null, null, null, null);
        if (cursor == null) { // 查询返回空值
            if (cursor != null) cursor.close();
            return -1;
        }
        try {
            int count = cursor.getCount();

            // 存在现有账户，取第一个账户的id返回
            if (count > 0) {
                cursor.moveToFirst();
                return cursor.getInt(cursor.getColumnIndex(CalendarContract.Calendars._ID));
            } else {
                return -1;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The sync-adapter query parameters with account name and type let the provider accept the
     * insert of a calendar row. Returns the new row id, or -1 when the insert returns null.
     */
    private static long addCalendarAccount(Context context) {
        TimeZone timeZone = TimeZone.getDefault();
        ContentValues value = new ContentValues();
        value.put(Calendars.NAME, calendarsName);
        value.put(Calendars.ACCOUNT_NAME, calendarsAccountName);
        value.put(Calendars.ACCOUNT_TYPE, calendarsAccountType);
        value.put(Calendars.CALENDAR_DISPLAY_NAME, calendarsDisplayName);
        value.put(Calendars.VISIBLE, 1);
        value.put(Calendars.CALENDAR_COLOR, Color.BLUE);
        value.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
        value.put(Calendars.SYNC_EVENTS, 1);
        value.put(Calendars.CALENDAR_TIME_ZONE, timeZone.getID());
        value.put(Calendars.OWNER_ACCOUNT, calendarsAccountName);
        value.put(Calendars.CAN_ORGANIZER_RESPOND, 0);

        Uri calendarUri = Uri.parse(calanderUrl);
        calendarUri = calendarUri.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, calendarsAccountName)
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, calendarsAccountType).build();
        Uri result = context.getContentResolver().insert(calendarUri, value);
        return result == null ? -1 : ContentUris.parseId(result);
    }

    /**
     * After a successful add it queries again rather than using the inserted id, so the result is
     * whatever row comes first.
     */
    private static int checkAndAddCalendarAccount(Context context) {
        int oldId = checkCalendarAccount(context);
        if (oldId >= 0) {
            return oldId;
        } else {
            long addResult = addCalendarAccount(context);
            if (addResult >= 0) {
                return checkCalendarAccount(context);
            } else {
                return -1;
            }
        }
    }

    /**
     * 添加日程
     */ 
    public static void addCalendarEvent(Context context, Bean bean) {
        // Without a calendar id nothing is written and the caller gets no error.
        int calId = checkAndAddCalendarAccount(context);
        if (calId < 0) { // 获取账户id失败直接返回，添加日历事件失败
            return;
        }

        ContentValues event = new ContentValues();
        // <br/> and <br> become newlines here and in getCursor, so later lookups by title and
        // location match the stored strings.
        event.put(Events.TITLE, bean.getStr("CAL_TITLE").replaceAll("<br\\s*/>", "\n").replaceAll("<br\\s*>", "\n"));
        event.put(Events.DESCRIPTION, bean.getStr("CAL_CONTENT").replaceAll("<br\\s*/>", "\n").replaceAll("<br\\s*>", "\n"));
        event.put(Events.EVENT_LOCATION, bean.getStr("CAL_CONTENT").replaceAll("<br\\s*/>", "\n").replaceAll("<br\\s*>", "\n"));
        event.put(Events.CALENDAR_ID, calId); // 这里用刚才查询同的账号id
        Calendar startTime;
        Calendar endTime;
        // FULL_DAY "2" parses date and time; every other value parses date only, which gives
        // midnight.
        if (bean.getStr("FULL_DAY").equals("2")) {
            startTime = Calendar.getInstance();
            Date startDate = DateUtils.StringToDate(bean.getStr("CAL_START_TIME"), "yyyy-MM-dd HH:mm");
            startTime.setTime(startDate);
            endTime = Calendar.getInstance();
            Date endDate = DateUtils.StringToDate(bean.getStr("CAL_END_TIME"), "yyyy-MM-dd HH:mm");
            endTime.setTime(endDate);
        } else {
            startTime = Calendar.getInstance();
            Date startDate = DateUtils.StringToDate(bean.getStr("CAL_START_TIME"), "yyyy-MM-dd");
            startTime.setTime(startDate);
            endTime = Calendar.getInstance();
            Date endDate = DateUtils.StringToDate(bean.getStr("CAL_END_TIME"), "yyyy-MM-dd");
            endTime.setTime(endDate);
        }
        // 全天日程顺延一天
        if (bean.getStr("FULL_DAY").equals("1")) {
            // Only FULL_DAY "1" is shifted by 86400000 ms, i.e. 24 hours; other date-only values
            // keep their parsed midnight.
            event.put(Events.DTSTART, startTime.getTimeInMillis() + 86400000L);
            event.put(Events.DTEND, endTime.getTimeInMillis() + 86400000L);
        } else {
            event.put(Events.DTSTART, startTime.getTimeInMillis());
            event.put(Events.DTEND, endTime.getTimeInMillis());
        }
        event.put(Events.ORIGINAL_SYNC_ID, bean.getStr("CAL_ID")); // 这个id并不是日历表的id，是日程id，最好是传入这个cal_id
        //全天事件
        event.put(Events.ALL_DAY, bean.getStr("FULL_DAY").equals("1") ? 1 : 0); // 0 for false, 1 for true
        // Set because a reminder row is inserted right after the event.
        event.put(Events.HAS_ALARM, 1);
        // The zone is fixed, whatever the device's default zone is.
        event.put(Events.EVENT_TIMEZONE, "Asia/Shanghai");

        // The insert returns null on failure, and then no reminder is written.
        Uri newEvent = context.getContentResolver().insert(Uri.parse(calanderEventUrl), event);
        if (newEvent == null) { // 添加日历失败直接返回
            return;
        }
        // 事件提醒的设定
        long id = ContentUris.parseId(newEvent);
        ContentValues values = new ContentValues();
        values.put(Reminders.EVENT_ID, id);
        // 设定的是系统层面要提醒的时间
        int remind = Integer.parseInt(bean.getStr("CAL_REMIND"));
        // CAL_REMIND must be numeric or parseInt throws. A value of 3 is stored as 0 minutes; any
        // other value is used directly as minutes before the start.
        if (remind == 3) {
            remind = 0;
        }
        values.put(Reminders.MINUTES, remind);
        // Alert-style reminder, linked to the event by the id parsed from the insert result.
        values.put(Reminders.METHOD, Reminders.METHOD_ALERT);
        Uri newReminder = context.getContentResolver().insert(Uri.parse(calanderRemiderUrl), values);
        if (newReminder == null) { // 添加日历失败直接返回
            return;
        }
    }

    /*
     * 删除手机日程
     */
    public static void deleteCalendarEvent(Context context, Bean calBean) {
        if (calBean == null) {
            return;
        }
        // getCursor leaves the cursor on the first match, so only that one event is deleted;
        // column 0 is the _id projection.
        Cursor eventCursor = getCursor(context, calBean);
        if (eventCursor != null) {
            String lon = eventCursor.getString(0);
            int id = Integer.parseInt(lon);
            Uri deleteUri = null;
            deleteUri = ContentUris.withAppendedId(Uri.parse(calanderEventUrl), id);
            // delete returns the number of rows removed.
            int rows = context.getContentResolver().delete(deleteUri, null, null);
            if (rows == -1) {
                // 事件删除失败
                return;
            }
        }
        CloseHelper.close(eventCursor);
    }

    /**
     * Scans every event and compares title and location to the raw Bean strings, without the <br>
     * conversion used by getCursor. On a match the cursor is returned open and positioned on that
     * row; otherwise it is closed and null is returned.
     */
    public static Cursor getCalendarCursor(Context context, Bean calBean) {
        Cursor eventCursor = context.getContentResolver().query(Uri.parse(calanderEventUrl),
                new String[]{"_id", "title", "eventLocation"}, null,
                null, null);
        if (eventCursor == null) {
            if (eventCursor != null) eventCursor.close();
            return null;
        }
        boolean found = false;
        try {
            if (eventCursor.getCount() > 0) {
                // 遍历所有事件，找到title跟需要查询的title一样的项
                for (eventCursor.moveToFirst(); !eventCursor.isAfterLast(); eventCursor
                        .moveToNext()) {
                    String title = eventCursor.getString(eventCursor
                            .getColumnIndex("title"));
                    String showLocation = eventCursor
                            .getString(eventCursor
                                    .getColumnIndex("eventLocation"));
                    if (title != null && showLocation != null && title.equals(calBean.getStr("CAL_TITLE")) && showLocation.equals(calBean.getStr("CAL_CONTENT"))) {
                        found = true;
                        return eventCursor;
                    }
                }
            }
        } finally {
            // found keeps the returned cursor open while all other exits close it.
            if (eventCursor != null && !found) {
                eventCursor.close();
            }
        }
        return null;
    }

    /**
     * 修改系统日历
     */
    public static void changeCalendarEvent(Context context, Bean oldCalBean, Bean newCalBean) {
        // The existing event is located by the old Bean's title and content, because those are
        // what the event was stored under.
        Cursor eventCursor = getCursor(context, oldCalBean);
        if (eventCursor != null) {
            String lon = eventCursor.getString(0);
            int id = Integer.parseInt(lon);
            if (id > 0) {
                ContentValues event = new ContentValues();
                event.put(Events.TITLE, newCalBean.getStr("CAL_TITLE").replaceAll("<br\\s*/>", "\n").replaceAll("<br\\s*>", "\n"));
                event.put(Events.DESCRIPTION, newCalBean.getStr("CAL_CONTENT").replaceAll("<br\\s*/>", "\n").replaceAll("<br\\s*>", "\n"));
                event.put(Events.EVENT_LOCATION, newCalBean.getStr("CAL_CONTENT").replaceAll("<br\\s*/>", "\n").replaceAll("<br\\s*>", "\n"));
                Calendar startTime;
                Calendar endTime;
                // Same parsing rule as addCalendarEvent: only "2" includes the time of day.
                if (!newCalBean.getStr("FULL_DAY").equals("2")) {
                    startTime = Calendar.getInstance();
                    Date startDate = DateUtils.StringToDate(newCalBean.getStr("CAL_START_TIME"), "yyyy-MM-dd");
                    startTime.setTime(startDate);
                    endTime = Calendar.getInstance();
                    Date endDate = DateUtils.StringToDate(newCalBean.getStr("CAL_END_TIME"), "yyyy-MM-dd");
                    endTime.setTime(endDate);
                } else {
                    startTime = Calendar.getInstance();
                    Date startDate = DateUtils.StringToDate(newCalBean.getStr("CAL_START_TIME"), "yyyy-MM-dd HH:mm");
                    startTime.setTime(startDate);
                    endTime = Calendar.getInstance();
                    Date endDate = DateUtils.StringToDate(newCalBean.getStr("CAL_END_TIME"), "yyyy-MM-dd HH:mm");
                    endTime.setTime(endDate);
                }
                // As in addCalendarEvent, only FULL_DAY "1" is moved forward one day.
                if (newCalBean.getStr("FULL_DAY").equals("1")) {
                    event.put(Events.DTSTART, startTime.getTimeInMillis() + 86400000L);
                    event.put(Events.DTEND, endTime.getTimeInMillis() + 86400000L);
                } else {
                    event.put(Events.DTSTART, startTime.getTimeInMillis());
                    event.put(Events.DTEND, endTime.getTimeInMillis());
                }
                event.put(Events.ORIGINAL_SYNC_ID, newCalBean.getStr("CAL_ID")); // 这个id并不是日历表的id，是日程id，最好是传入这个cal_id
                //全天事件
                event.put(Events.ALL_DAY, newCalBean.getStr("FULL_DAY").equals("1") ? 1 : 0); // 0 for false, 1 for true
                event.put(Events.HAS_ALARM, 1);
                event.put(Events.EVENT_TIMEZONE, "Asia/Shanghai");


                Uri updateUri = null;
                // 旧ID
                updateUri = ContentUris.withAppendedId(Uri.parse(calanderEventUrl), id);
                if (updateUri == null) { // 添加日历失败直接返回
                    return;
                }
                // Updates the row with the old _id in place; the returned row count is not
                // checked.
                context.getContentResolver().update(updateUri, event, null, null);
            } else { // 没有创建手机日程就改为添加日程

                addCalendarEvent(context, oldCalBean);
            }
        } else { // 没有创建手机日程就改为添加日程
            // No event matched the old title and content, so the new Bean is inserted as a fresh
            // event.
            addCalendarEvent(context, newCalBean);
        }
        CloseHelper.close(eventCursor);
    }

    /**
     * 根据日程标题和日程内容查找出所有的系统日程ID
     *
     * @param context
     * @param calBean
     * @return
     */
    public static Cursor getCursor(Context context, Bean calBean) {
        // Matches events by converted title and location and returns the cursor moved to its first
        // row; the caller must close it. A query that returns null triggers an exception that is
        // swallowed, so any failure yields null.
        if (calBean == null) {
            return null;
        }

        Cursor eventCursor;
        try {
            eventCursor = context
                    .getContentResolver()
                    .query(Uri.parse(calanderEventUrl),
                            new String[]{"_id"},
                            "title=? and eventLocation=?",
                            new String[]{
                                    calBean.getStr("CAL_TITLE").replaceAll("<br\\s*/>", "\n")
                                            .replaceAll("<br\\s*>", "\n"),
                                    calBean.getStr("CAL_CONTENT").replaceAll("<br\\s*/>", "\n")
                                            .replaceAll("<br\\s*>", "\n")},
                            null);
            if (eventCursor.getCount() == 0) {
                return null;
            }
            if (eventCursor.moveToNext()) {
                return eventCursor;
            }
        } catch (Exception e) {
        }
        return null;

    }

    /**
     * 根据日程Id查询系统日历
     *
     * @param context
     * @param calBean
     * @return
     */
    public static Cursor getCursorById(Context context, Bean calBean) {
        // Looks up the event by original_sync_id, which add and change set to CAL_ID. The cursor
        // is returned open only when a row is found; every other path closes it, and exceptions
        // yield null.
        if (calBean == null) {
            return null;
        }

        Cursor eventCursor = null;
        boolean found = false;
        try {
            eventCursor = context
                    .getContentResolver()
                    .query(Uri.parse(calanderEventUrl),
                            new String[]{"_id"},
                            "original_sync_id=?",
                            new String[]{calBean.getStr("CAL_ID")},
                            null);


            if (eventCursor.getCount() == 0) {
                return null;
            }
            if (eventCursor.moveToNext()) {
                found = true;
                return eventCursor;
            }
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            if (eventCursor != null && !found) {
                eventCursor.close();
            }
        }
    }
}
