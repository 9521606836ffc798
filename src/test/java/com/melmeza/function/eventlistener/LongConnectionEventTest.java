/*
 * Checks that payloads given to LongConnection's private onNewEvent listener are routed by their
 * category. setUp takes that listener by reflection from the shared LongConnection instance, after
 * deleting the database and re-initialising KeyValueMgr, so stored notices start from none. In the
 * test, APP_RED_FLAG sets RedFlagEventMgr's count for its app code. CC_OPEN_CAL stores a calendar
 * notice, raises the CALENDAR count and leaves the event's version in KeyValueMgr.
 */
package com.melmeza.function.eventlistener;

import android.app.Application;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.db.DbOpenHelper;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.services.ServiceContext;
import com.melmeza.base.utils.EchatAppUtil;
import com.melmeza.function.dao.CalendarNoticeDao;
import com.melmeza.function.dis.RedFlagEventMgr;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.melmeza.cochat.AppHost;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

import io.socket.emitter.Emitter;

import static org.junit.Assert.assertEquals;

/**
 * Server events as the socket's "event" channel hands them to LongConnection reach the listener
 * registered for their category.
 */
@RunWith(AppHost.class)
public class LongConnectionEventTest {

    /**
     * The listener reached by reflection; calling it stands for the socket delivering an event.
     */
    private Emitter.Listener eventChannel;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EchatAppUtil.setContext(app);
        ServiceContext.initBaseInfo(app);
        DbOpenHelper.deleteDatabase();
        KeyValueMgr.init();
        // the listener LongConnection.connect() puts on the socket's "event" channel
        Field field = LongConnection.class.getDeclaredField("onNewEvent");
        field.setAccessible(true);
        eventChannel = (Emitter.Listener) field.get(LongConnection.getInstance());
    }

    @Test
    public void eventsReachTheListenerOfTheirCategory() throws Exception {
        // APP_RED_FLAG: a listener on AbstractRhEventListener, which gets the event's datas
        eventChannel.call(new JSONObject("{\"id\":\"ev1\",\"version\":\"1\",\"category\":\"APP_RED_FLAG\","
                + "\"timeMillis\":1700000000000,\"datas\":{\"APP_CODE\":\"OA_MAIL\",\"UNREAD\":3,\"RED_FLAG\":1}}"));
        // UNREAD 3 in datas becomes the OA_MAIL unread count.
        assertEquals(3, RedFlagEventMgr.instance().find("OA_MAIL").getUnread());

        // CC_OPEN_CAL: LongConnection hands it to its listener twice (checkMsg and onEvent);
        // the notice is stored once and counted once
        eventChannel.call(new JSONObject("{\"id\":\"ev2\",\"version\":\"2\",\"category\":\"CC_OPEN_CAL\","
                + "\"timeMillis\":1700000001000,\"from\":{\"id\":\"zhangsan\",\"fullId\":\"u__zhangsan\"},"
                + "\"datas\":{\"CALNOTICE_ID\":\"cal1\",\"CAL_TITLE\":\"周会\",\"S_TIME\":\"2024-03-05 09:00\","
                + "\"E_TIME\":\"2024-03-05 10:00\",\"F_CODE\":\"zhangsan\",\"F_NAME\":\"张三\"}}"));
        // An empty SqlBean reads all notices; exactly one row despite the double handling.
        List<Bean> notices = new CalendarNoticeDao().finds(new SqlBean());
        assertEquals(1, notices.size());
        assertEquals("cal1", notices.get(0).getStr("CALNOTICE_ID"));
        assertEquals("周会", notices.get(0).getStr("CAL_TITLE"));
        // TIME_STAMP takes the event's timeMillis.
        assertEquals(1700000001000L, notices.get(0).getLong("TIME_STAMP"));
        assertEquals(1, RedFlagEventMgr.instance().find("CALENDAR").getUnread());

        // the next notice adds to the calendar's unread count; the stored version follows the events
        eventChannel.call(new JSONObject("{\"id\":\"ev3\",\"version\":\"3\",\"category\":\"CC_OPEN_CAL\","
                + "\"timeMillis\":1700000002000,\"datas\":{\"CALNOTICE_ID\":\"cal2\",\"CAL_TITLE\":\"评审\"}}"));
        // This event has no "from" and no times, yet it is still stored: two rows, and the
        // CALENDAR count goes from 1 to 2.
        assertEquals(2, new CalendarNoticeDao().finds(new SqlBean()).size());
        assertEquals(2, RedFlagEventMgr.instance().find("CALENDAR").getUnread());
        // The last event's version, stored as the string "3".
        assertEquals("3", KeyValueMgr.getValue("version"));
    }
}
