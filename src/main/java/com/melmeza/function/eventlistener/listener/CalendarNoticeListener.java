/*
 * Handles the calendar event type only. It stores a trimmed copy of the notice, keyed by the event
 * id, and then raises the calendar's unread count by one in the "discovery" red-flag group. The id
 * check runs before any write, so a repeated event changes nothing.
 */
package com.melmeza.function.eventlistener.listener;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.function.calendar.manager.CalendarNoticeMgr;
import com.melmeza.function.dao.CalendarNoticeDao;
import com.melmeza.function.dis.EMRedFlagEvent;
import com.melmeza.function.dis.RedFlagEventMgr;

/**
 * 日程通知：保存到日程消息并给日程加未读数；同一事件（按事件 id）只处理一次
 */
public class CalendarNoticeListener implements RhEventListener {

    private static final String EVENT_NAME = "CC_OPEN_CAL";

    private static final String APP_CODE = "CALENDAR";

    private CalendarNoticeDao calendarNoticeDao = new CalendarNoticeDao();

    @Override
    public void onEvent(String type, Bean datas) {
        // Other event types can reach this listener, so only the calendar event is handled.
        if (!EVENT_NAME.equals(type)) return;
        String id = datas.getStr("id");
        // LongConnection 会把同一个日程事件分发两次，已保存的通知不再计数
        if (StringUtils.isEmpty(id) || calendarNoticeDao.find(id) != null) return;

        Bean data = datas.getBean("datas");
        // Only the listed fields are copied, so the stored notice holds the known calendar columns
        // and nothing else.
        Bean notice = data.copyOf(CalendarNoticeMgr.CALNOTICE_ID, CalendarNoticeMgr.CAL_TITLE,
                CalendarNoticeMgr.CAL_SUMMARY, CalendarNoticeMgr.CAL_POSITION, CalendarNoticeMgr.CAL_LINK,
                CalendarNoticeMgr.C_TIME, CalendarNoticeMgr.S_TIME, CalendarNoticeMgr.E_TIME,
                CalendarNoticeMgr.FULL_DAY, CalendarNoticeMgr.F_CODE, CalendarNoticeMgr.F_NAME,
                CalendarNoticeMgr.USER_POST, CalendarNoticeMgr.USER_DEPT, CalendarNoticeMgr.DONE_USERS_NAME);
        // The event id is used both as the row ID and as the client id, so find(id) on a later
        // delivery returns this row.
        notice.set("ID", id);
        notice.set(CalendarNoticeMgr.CLIENT_ID, id);
        long timeStamp = datas.getLong("timeMillis");
        // A missing or zero timeMillis falls back to the receive time, so every stored notice has
        // a usable timestamp.
        if (timeStamp <= 0) timeStamp = System.currentTimeMillis();
        notice.set(CalendarNoticeMgr.TIME_STAMP, timeStamp);
        calendarNoticeDao.save(notice);

        // Counts accumulate: with 2 unread already saved, this makes 3. With no earlier event the
        // count starts at 1.
        int unread = 1;
        EMRedFlagEvent oldEvent = RedFlagEventMgr.instance().find(APP_CODE);
        if (oldEvent != null) {
            unread = unread + oldEvent.getUnread();
        }
        EMRedFlagEvent redFlagEvent = new EMRedFlagEvent();
        redFlagEvent.setAppCode(APP_CODE);
        redFlagEvent.setUnread(unread);
        RedFlagEventMgr.instance().save(redFlagEvent, "discovery");
    }
}
