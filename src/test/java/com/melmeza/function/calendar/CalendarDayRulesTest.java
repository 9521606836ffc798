/*
 * Checks CalendarManager's save, day splitting, sorting and delete, and the reminder label
 * mapping, against a local database emptied before each test. setUp sets up the context and base
 * info first, then deletes the database and starts the key-value store, so no event from an
 * earlier test leaks in. dayView runs the same steps in the same order for each day checked:
 * select a window one day wider on each side, assemble, cut to the day, sort.
 */
package com.melmeza.function.calendar;

import android.app.Application;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.db.DbOpenHelper;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.services.ServiceContext;
import com.melmeza.base.utils.EchatAppUtil;
import com.melmeza.function.calendar.dao.CalendarDao;
import com.melmeza.function.calendar.manager.CalendarManager;
import com.melmeza.function.em.EMSessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.melmeza.cochat.AppHost;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The day view of "my calendar": an event saved through CalendarManager shows at once (before the
 * server answers) on every day it spans, with that day's part of its time, sorted by start; an
 * event never synced is gone once deleted; other users' events never show.
 */
@RunWith(AppHost.class)
public class CalendarDayRulesTest {

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // The context is set before ServiceContext is set up, and the database is deleted before
        // KeyValueMgr.init.
        EchatAppUtil.setContext(app);
        ServiceContext.initBaseInfo(app);
        DbOpenHelper.deleteDatabase();
        KeyValueMgr.init();
    }

    /**
     * The title equals the id, so shown rows are identified by id. FULL_DAY "2" is used for timed
     * events here, and the all-day test overrides it with "1".
     */
    private static Bean event(String id, String user, String start, String end) {
        return new Bean().set("CAL_ID", id).set("CAL_TITLE", id).set("S_USER", user)
                .set("CAL_START_TIME", start).set("CAL_END_TIME", end).set("FULL_DAY", "2");
    }

    /** What MyCalendarFragment shows for a day: the rows of day-1..day+1, cut to the day, sorted. */
    private static List<String> dayView(String day, String before, String after) {
        List<RHCalendar> list = new ArrayList<RHCalendar>();
        // The window reaches one day on each side, so an event that started the day before is
        // still fetched.
        CalendarManager.assembleDate(new CalendarDao().selectByTime(before, after), list);
        // A stay from 09:30 on May 6 to 11:00 on May 7 shows as 09:30-23:59 on the 6th and
        // 00:00-11:00 on the 7th.
        CalendarManager.filterOneDay(list, day);
        CalendarManager.sort(list);
        List<String> shown = new ArrayList<String>();
        for (RHCalendar cal : list) {
            shown.add(cal.id + " " + cal.showStartTime + "-" + cal.showEndTime);
        }
        return shown;
    }

    @Test
    public void savedEventsShowOnEachDayTheySpanAndLeaveWhenDeleted() {
        String me = EMSessionManager.getUserCode();
        CalendarManager.save(event("trip", me, "2024-05-06 09:30", "2024-05-07 11:00"), false, null);
        CalendarManager.save(event("standup", me, "2024-05-07 08:00", "2024-05-07 08:30"), false, null);
        // Written straight through the DAO under another user's code; the day view must never show
        // it.
        new CalendarDao().save(event("other", "someone_else", "2024-05-07 10:00", "2024-05-07 12:00"));

        List<String> may7 = dayView("2024-05-07", "2024-05-06", "2024-05-08");
        // The trip comes first because its shown start on this day, 00:00, is earlier than the
        // standup's 08:00.
        assertEquals("[trip 00:00-11:00, standup 08:00-08:30]", may7.toString());
        assertEquals("[trip 09:30-23:59]", dayView("2024-05-06", "2024-05-05", "2024-05-07").toString());

        // a never-synced event (no S_MTIME from the server) is deleted locally at once
        CalendarManager.delete(new CalendarDao().find("standup"), null);
        // Only the trip remains on May 7 after the delete.
        assertEquals("[trip 00:00-11:00]", dayView("2024-05-07", "2024-05-06", "2024-05-08").toString());
    }

    /** An all-day event shows on each day it spans as a whole day ("0"-"0"), a timed one in the middle of its span too. */
    @Test
    public void allDayEventsShowWholeOnEachDayTheySpan() {
        String me = EMSessionManager.getUserCode();
        // FULL_DAY "1" marks the offsite as all day, so it shows as 0-0 on each of its three days.
        CalendarManager.save(event("offsite", me, "2024-05-06 00:00", "2024-05-08 23:59").set("FULL_DAY", "1"), false, null);
        CalendarManager.save(event("fair", me, "2024-05-06 14:00", "2024-05-08 10:00"), false, null);
        assertEquals("[offsite 0-0, fair 14:00-23:59]", dayView("2024-05-06", "2024-05-05", "2024-05-07").toString());
        // On its middle day, the timed fair also shows as a whole day (0-0). On its last day it
        // shows from 00:00 to its 10:00 end.
        assertEquals("[offsite 0-0, fair 0-0]", dayView("2024-05-07", "2024-05-06", "2024-05-08").toString());
        assertEquals("[offsite 0-0, fair 00:00-10:00]", dayView("2024-05-08", "2024-05-07", "2024-05-09").toString());
    }

    /** Each reminder the chooser (RemindChooseActivity) offers is stored as minutes and shown again under the same label. */
    @Test
    public void reminderLabelsAndMinutesMapBothWays() {
        String[] labels = {"不提醒", "发生时", "提前5分钟", "提前10分钟", "提前30分钟", "提前1小时", "提前2小时", "提前3小时",
                "提前1天", "提前2天", "提前3天"};
        // Each label goes to minutes and back and must come out the same, so no two labels share a
        // minute value.
        for (String label : labels) {
            int minutes = CalendarManager.getRemindTimeLong(RuntimeEnvironment.getApplication(), label);
            assertEquals(label, CalendarManager.getRemindTimeStr2(minutes, RuntimeEnvironment.getApplication()));
        }
        // Pins the unit to minutes: 提前1天 is 24 × 60 = 1440.
        assertEquals(24 * 60, CalendarManager.getRemindTimeLong(RuntimeEnvironment.getApplication(), "提前1天"));
    }
}
