/*
 * Mirrors plan beans into the Android system calendar through the CalendarContract content
 * provider. Each add first resolves a calendar id with checkAndAddCalendarAccount, which reuses
 * the first existing calendar or inserts a local one. Events are found again by title and
 * eventLocation (getCursor) or by original_sync_id (getCursorById), so the text conversion and the
 * CAL_ID written on insert must match those queries. Lookups return an open cursor already placed
 * on the matching row, and the caller must close it, as deleteCalendarEvent and
 * changeCalendarEvent do with CloseHelper.
 */
package com.melmeza.cochat.calendar;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import me.leolin.shortcutbadger.util.CloseHelper;

/**
 * 添加事务到系统日历的管理
 */
public class LocalCalendarUtils {
    /**
     * Account values used only when no calendar exists yet and addCalendarAccount has to create
     * one.
     */
    private static String calendarsName = "test";
    private static String calendarsAccountName = "localuser";
    private static String calendarsAccountType = "com.android.exchange";
    private static String calendarsDisplayName = "测试账户";

    /**
     * Raw provider URIs for the calendars, events and reminders tables.
     */
    private static String calanderUrl = "content://com.android.calendar/calendars";
    private static String calanderEventUrl = "content://com.android.calendar/events";
    private static String calanderRemiderUrl = "content://com.android.calendar/reminders";

    // 检查是否存在现有账户，存在则返回账户id，否则返回-1
    private static int checkCalendarAccount(Context context) {
        // Queries every calendar with no filter, so the id returned is that of the first calendar
        // row of any account, not necessarily the one this class created.
        Cursor cursor = context.getContentResolver().query(Uri.parse(calanderUrl), null,
                null, null, null);
        if (cursor == null) {
            if (cursor != null) {
                cursor.close();
            }
            return -1;
        }
        try {
            int count = cursor.getCount();
            if (count <= 0) {
                return -1;
            }
            cursor.moveToFirst();
            // Assumes the cursor holds an _ID column; the finally block closes the cursor on both
            // return paths.
            return cursor.getInt(cursor.getColumnIndex(CalendarContract.Calendars._ID));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    // 添加日历账户，账户创建成功则返回账户id，否则返回-1
    private static long addCalendarAccount(Context context) {
        // The calendar's time zone is the device default, while events written below use a fixed
        // zone.
        TimeZone timeZone = TimeZone.getDefault();
        ContentValues value = new ContentValues();
        value.put(CalendarContract.Calendars.NAME, calendarsName);

        value.put(CalendarContract.Calendars.ACCOUNT_NAME, calendarsAccountName);
        value.put(CalendarContract.Calendars.ACCOUNT_TYPE, calendarsAccountType);
        value.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, calendarsDisplayName);
        value.put(CalendarContract.Calendars.VISIBLE, 1);
        value.put(CalendarContract.Calendars.CALENDAR_COLOR, Color.BLUE);
        value.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        value.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        value.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, timeZone.getID());
        value.put(CalendarContract.Calendars.OWNER_ACCOUNT, calendarsAccountName);
        value.put(CalendarContract.Calendars.CAN_ORGANIZER_RESPOND, 0);

        Uri calendarUri = Uri.parse(calanderUrl);
        // The calendar provider accepts inserts into the calendars table only from a sync adapter,
        // so the URI carries CALLER_IS_SYNCADAPTER plus the account name and type.
        calendarUri = calendarUri.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, calendarsAccountName)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, calendarsAccountType)
                .build();

        Uri result = context.getContentResolver().insert(calendarUri, value);
        // A null insert result maps to -1, which checkAndAddCalendarAccount treats as failure.
        long id = result == null ? -1 : ContentUris.parseId(result);
        return id;
    }

    // 检查并添加账户，账户存在或则添加成功则返回账户id，否则返回-1
    private static int checkAndAddCalendarAccount(Context context) {
        // Any id of 0 or more counts as an existing calendar, so a new calendar is inserted only
        // when the query finds no rows or fails.
        int oldId = checkCalendarAccount(context);
        if (oldId >= 0) {
            return oldId;
        } else {
            long addId = addCalendarAccount(context);
            if (addId >= 0) {
                // Re-queries after a successful insert instead of returning addId, so the result
                // stays an int taken from the first calendar row.
                return checkCalendarAccount(context);
            } else {
                return -1;
            }
        }
    }


    /**
     * Builds one event and then one reminder row for it. Returns silently if no calendar id can be
     * obtained or the event insert fails; the reminder insert result is not acted on.
     */
    public static void addCalendarEvent(Context context, Bean bean) {
        int calId = checkAndAddCalendarAccount(context); // 获取日历账户的id
        if (calId < 0) { // 获取账户id失败直接返回，添加日历事务失败
            return;
        }

        ContentValues event = new ContentValues();
        // Title, description and location turn <br/> and <br> tags into newlines. getCursor finds
        // the event again by title and location, so these values must stay in step with its query.
        event.put(CalendarContract.Events.TITLE, bean.getStr("CAL_TITLE").replaceAll("<br\\s*/>", "\n").replaceAll("<br\\s*>", "\n")); //CAL_TITLE
        event.put(CalendarContract.Events.DESCRIPTION, bean.getStr("CAL_CONTENT").replaceAll("<br\\s*/>", "\n").replaceAll("<br\\s*>", "\n")); //CAL_CONTENT
        event.put(CalendarContract.Events.EVENT_LOCATION, bean.getStr("CAL_CONTENT").replaceAll("<br\\s*/>", "\n").replaceAll("<br\\s*>", "\n"));
        event.put(CalendarContract.Events.CALENDAR_ID, calId);

        Calendar cale = null;
        Calendar cale2 = null;
        // FULL_DAY "2" parses start and end with hours and minutes; any other value parses only
        // the date, so the times fall at midnight in the device's default zone.
        if (bean.getStr("FULL_DAY").equals("2")) {
            cale = Calendar.getInstance();
            cale.setTime(DateUtils.StringToDate(bean.getStr("CAL_START_TIME"), "yyyy-MM-dd HH:mm"));
            cale2 = Calendar.getInstance();
            cale2.setTime(DateUtils.StringToDate(bean.getStr("CAL_END_TIME"), "yyyy-MM-dd HH:mm"));
        } else {
            cale = Calendar.getInstance();
            Date s = DateUtils.StringToDate(bean.getStr("CAL_START_TIME"), "yyyy-MM-dd");
            cale.setTime(s);
            cale2 = Calendar.getInstance();
            Date e = DateUtils.StringToDate(bean.getStr("CAL_END_TIME"), "yyyy-MM-dd");
            cale2.setTime(e);
        }

        // For all-day plans both ends move forward 86,400,000 ms, so a start parsed as midnight of
        // a day becomes midnight of the following day.
        if (bean.getStr("FULL_DAY").equals("1")) {  //全天，加24小时时间
            event.put(CalendarContract.Events.DTSTART, cale.getTimeInMillis() + (1000 * 60 * 60 * 24));
            event.put(CalendarContract.Events.DTEND, cale2.getTimeInMillis() + (1000 * 60 * 60 * 24)); // 设置终止时间
        } else {
            event.put(CalendarContract.Events.DTSTART, cale.getTimeInMillis());
            event.put(CalendarContract.Events.DTEND, cale2.getTimeInMillis()); // 设置终止时间
        }

        // CAL_ID is stored as ORIGINAL_SYNC_ID, which is the key getCursorById searches on.
        event.put(CalendarContract.Events.ORIGINAL_SYNC_ID, bean.getStr("CAL_ID")); //原始ID
        boolean alldays = bean.getStr("FULL_DAY").equals("1") ? true : false;         //是否是全天
        event.put(CalendarContract.Events.ALL_DAY, alldays ? 1 : 0); // 0 for false, 1 for true

        event.put(CalendarContract.Events.HAS_ALARM, 1);// 设置有警报
        // Every event is tagged with a fixed time zone, whatever the device setting.
        event.put(CalendarContract.Events.EVENT_TIMEZONE, "Asia/Shanghai");

        Uri newEvent = context.getContentResolver().insert(Uri.parse(calanderEventUrl), event);
        if (newEvent == null) { // 添加日历事务失败直接返回
            return;
        }
        //事件提醒的设定
        long id = ContentUris.parseId(newEvent);
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Reminders.EVENT_ID, id);
        // CAL_REMIND is used directly as the minutes before the event, except that 3 becomes 0;
        // for example 15 stays 15 and 3 alerts at start time. A non-numeric value throws
        // NumberFormatException.
        values.put(CalendarContract.Reminders.MINUTES, Integer.parseInt(bean.getStr("CAL_REMIND")) == 3 ? 0 : Integer.parseInt(bean.getStr("CAL_REMIND")));   //设定提前的时间。
        values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);  //通过哪种设备来提醒。

        //插入提醒
        Uri uri = context.getContentResolver().insert(Uri.parse(calanderRemiderUrl), values);

        if (uri == null) { // 添加事件提醒失败直接返回
            return;
        }

    }

    /**
     * Deletes only the first event whose title and location match the bean; when getCursor finds
     * none, nothing is deleted.
     */
    public static void deleteCalendarEvent(Context context, Bean calBean) {


        if (calBean == null) {
            return;
        }
        Cursor eventCursor = getCursor(context, calBean);
        if (eventCursor != null) {
            // Column 0 is the _id projection of getCursor, and the cursor is already on the
            // matching row.
            int id = Integer.parseInt(eventCursor.getString(0));
            Uri deleteUri = null;
            deleteUri = ContentUris.withAppendedId(Uri.parse(calanderEventUrl), id);
            int rows = context.getContentResolver().delete(deleteUri, null, null);
            if (rows == -1) {
                return;
            }
        }
        // Closes the cursor that getCursor left open.
        CloseHelper.close(eventCursor);
    }

    /**
     * Scans every event and compares title and location against the bean's CAL_TITLE and
     * CAL_CONTENT as given, without the <br> conversion applied on insert. On a match it returns
     * the cursor positioned on that row.
     */
    public static Cursor getCalendarCursor(Context context, Bean calbean) {
        // 获取要操作的时间表地址
        Cursor eventCursor = context.getContentResolver().
                query(Uri.parse(calanderEventUrl),
                        new String[]{"_id", CalendarContract.Events.TITLE, CalendarContract.Events.EVENT_LOCATION
                        }, null, null, null);
        if (eventCursor == null) {//查询返回空值
            if (eventCursor != null) {
                eventCursor.close();
            }
            return null;
        }
        // found tells the finally block whether the cursor is being handed to the caller; only an
        // unreturned cursor is closed there.
        boolean found = false;
        try {
            int count = eventCursor.getCount();
            if (count > 0) {
                //遍历所有事件，找到title跟需要查询的title一样的项
                eventCursor.moveToFirst();
                for (; !eventCursor.isAfterLast(); eventCursor.moveToNext()) {
                    String title = eventCursor.getString(eventCursor
                            .getColumnIndex(CalendarContract.Events.TITLE));
                    String describt = eventCursor.getString(eventCursor
                            .getColumnIndex(CalendarContract.Events.EVENT_LOCATION));
                    if (title != null && describt != null && title.equals(calbean.getStr("CAL_TITLE")) && describt.equals(calbean.getStr("CAL_CONTENT"))) {
                        found = true;
                        return eventCursor;
                    }

                }
            }

        } finally {
            if (eventCursor != null && !found) {
                eventCursor.close();
            }
        }

        return null;
    }

    // 修改系统日历中的事件，找不到原事件时新建
    public static void changeCalendarEvent(Context context, Bean oldBean, Bean newBean) {
        // Looks up the event by the old bean's title and location. If the event is found, it is
        // updated in place from the new bean; if not, the new bean is added as a fresh event with
        // its own reminder.
        Cursor eventCursor = getCursor(context, oldBean);

        if (eventCursor != null) {
            int id = Integer.parseInt(eventCursor.getString(0));
            if (id > 0) {
                ContentValues event = new ContentValues();
                event.put(CalendarContract.Events.TITLE, newBean.getStr("CAL_TITLE").replaceAll("<br\\s*/>", "\n").replaceAll("<br\\s*>", "\n")); //CAL_TITLE
                event.put(CalendarContract.Events.DESCRIPTION, newBean.getStr("CAL_CONTENT").replaceAll("<br\\s*/>", "\n").replaceAll("<br\\s*>", "\n")); //CAL_CONTENT
                event.put(CalendarContract.Events.EVENT_LOCATION, newBean.getStr("CAL_CONTENT").replaceAll("<br\\s*/>", "\n").replaceAll("<br\\s*>", "\n"));
                Calendar cale = null;
                Calendar cale2 = null;
                // Same field mapping as addCalendarEvent: FULL_DAY "2" keeps hours and minutes,
                // other values use the date only.
                if (!newBean.getStr("FULL_DAY").equals("2")) {
                    cale = Calendar.getInstance();
                    Date s = DateUtils.StringToDate(newBean.getStr("CAL_START_TIME"), "yyyy-MM-dd");
                    cale.setTime(s);
                    cale2 = Calendar.getInstance();
                    Date e = DateUtils.StringToDate(newBean.getStr("CAL_END_TIME"), "yyyy-MM-dd");
                    cale2.setTime(e);
                } else {
                    cale = Calendar.getInstance();
                    cale.setTime(DateUtils.StringToDate(newBean.getStr("CAL_START_TIME"), "yyyy-MM-dd HH:mm"));
                    cale2 = Calendar.getInstance();
                    cale2.setTime(DateUtils.StringToDate(newBean.getStr("CAL_END_TIME"), "yyyy-MM-dd HH:mm"));
                }

                // All-day events shift both ends by one day, matching the values written on
                // insert.
                if (newBean.getStr("FULL_DAY").equals("1")) {  //全天，加24小时时间
                    event.put(CalendarContract.Events.DTSTART, cale.getTimeInMillis() + (1000 * 60 * 60 * 24));
                    event.put(CalendarContract.Events.DTEND, cale2.getTimeInMillis() + (1000 * 60 * 60 * 24)); // 设置终止时间
                } else {
                    event.put(CalendarContract.Events.DTSTART, cale.getTimeInMillis());
                    event.put(CalendarContract.Events.DTEND, cale2.getTimeInMillis()); // 设置终止时间
                }
                // Writes the new CAL_ID so getCursorById can find the event after the change.
                event.put(CalendarContract.Events.ORIGINAL_SYNC_ID, newBean.getStr("CAL_ID")); //原始ID
                boolean alldays = newBean.getStr("FULL_DAY").equals("1") ? true : false;         //是否是全天
                event.put(CalendarContract.Events.ALL_DAY, alldays ? 1 : 0); // 0 for false, 1 for true

                event.put(CalendarContract.Events.HAS_ALARM, 1);// 设置有警报
                event.put(CalendarContract.Events.EVENT_TIMEZONE, "Asia/Shanghai");

                Uri deleteUri = ContentUris.withAppendedId(Uri.parse(calanderEventUrl), id);
                if (deleteUri == null) { // 修改日历事件失败直接返回
                    return;
                }

                // Updates only the event row by its id; the reminder row from the original insert
                // keeps its minutes.
                context.getContentResolver().update(deleteUri, event, null, null);
            } else
                addCalendarEvent(context, oldBean);

        } else
            addCalendarEvent(context, newBean);

        // Closes the lookup cursor on every path that reaches this line.
        CloseHelper.close(eventCursor);
    }


    /**
     * Matches events by title and eventLocation after the same <br> to newline conversion used on
     * insert, so a bean finds the event created from it. On success the cursor is on the first
     * matching row. Any exception, including a null cursor from the provider, yields null.
     */
    public static Cursor getCursor(Context context, Bean calBean) {

        if (calBean == null) {
            return null;
        }

        Cursor eventCursor2;
        try {//根据标题和位置查询日历事件
            // Only _id is projected, so callers read the event id as column 0.
            eventCursor2 = context.getContentResolver().
                    query(Uri.parse(calanderEventUrl),
                            new String[]{"_id"
                            }, "title=? and eventLocation=?",
                            new String[]{
                                    calBean.getStr("CAL_TITLE").replaceAll("<br\\s*/>", "\n").replaceAll("<br\\s*>", "\n"),
                                    calBean.getStr("CAL_CONTENT").replaceAll("<br\\s*/>", "\n").replaceAll("<br\\s*>", "\n")
                            }, null);


            if (eventCursor2.getCount() == 0) {
                return null;
            } else {
                // moveToNext from the initial position lands on the first row, which the callers
                // read directly.
                if (eventCursor2.moveToNext()) {
                    return eventCursor2;
                } else {
                    return null;
                }
            }
        } catch (Exception e) {

            // Callers treat null as event not found, so a failed query is handled the same as an
            // empty result.
            return null;
        }

    }


    /**
     * Looks up an event by the CAL_ID that add and change store as original_sync_id. It returns
     * the cursor on the first match, or null when nothing matches or the query fails.
     */
    public static Cursor getCursorById(Context context, Bean calBean) {

        if (calBean == null) {
            return null;
        }

        Cursor eventCursor2 = null;
        boolean found = false;
        // found stays false on every path except the returned cursor, so the finally block closes
        // the cursor in all other cases.
        try {
            //根据原始ID查询日历事件
            eventCursor2 = context.getContentResolver().
                    query(Uri.parse(calanderEventUrl),
                            new String[]{"_id"
                            }, "original_sync_id=?", new String[]{calBean.getStr("CAL_ID")}, null);

            // A null cursor throws here and is caught below, giving null.
            if (eventCursor2.getCount() == 0) {
                return null;
            } else {
                if (eventCursor2.moveToNext()) {
                    found = true;
                    return eventCursor2;
                } else {
                    return null;
                }
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (eventCursor2 != null && !found) {
                eventCursor2.close();
            }
        }
    }


}
