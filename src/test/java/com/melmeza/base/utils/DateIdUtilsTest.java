/*
 * Pins helper rules that other code parses or builds on. These are prefixed full ids, dates parsed
 * at four precisions, day differences, server-relative file and icon URLs, and tokenizing for
 * SQLite full-text search. Only the URL test needs ServiceContext set up with a server address.
 */
package com.melmeza.base.utils;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melmeza.base.services.ServiceContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.melmeza.cochat.AppHost;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The id, date, URL, digest and search-word rules the chat, calendar, login and search code
 * relies on.
 */
@RunWith(AppHost.class)
public class DateIdUtilsTest {

    @Test
    public void fullIdsCarryTheirTypeAsPrefix() {
        // A full id is a three-character type prefix, such as u__, before the bare id.
        assertEquals("u__zhang", IDUtils.getFullId("zhang", IDUtils.IDType.TYPE_USER));
        // ForwardActivity cuts the prefix with substring(3)
        assertEquals("G1", IDUtils.getFullId("G1", IDUtils.IDType.TYPE_GROUP).substring(3));
        // startChat passes ids that are already full
        assertEquals("g__G1", IDUtils.getFullId("g__G1", IDUtils.IDType.TYPE_GROUP));
        // getId strips a known prefix and leaves a bare id as it is.
        assertEquals("zhang", IDUtils.getId("u__zhang"));
        assertEquals("zhang", IDUtils.getId("zhang"));
        assertSame(IDUtils.IDType.TYPE_APP, IDUtils.getType("a__APP^news"));
        assertNull(IDUtils.getType("zhang"));
        assertEquals(CommTypeUtils.GROUP, IDUtils.toCommonType(IDUtils.IDType.TYPE_GROUP));
        assertEquals(CommTypeUtils.APP, IDUtils.toCommonType(IDUtils.IDType.TYPE_APP));
    }

    @Test
    public void storedTimesParseAndDaysCount() {
        Date day = DateUtils.stringToDate("2024-02-28");
        Date minute = DateUtils.stringToDate("2024-02-28 09:30");
        Date second = DateUtils.stringToDate("2024-02-28 09:30:15");
        Date milli = DateUtils.stringToDate("2024-02-28 09:30:15:250");
        // The minute form lies 9 h 30 min (34,200,000 ms) after the day form, and the seconds and
        // colon-separated milliseconds add on in turn.
        assertEquals(9 * 3600_000L + 30 * 60_000L, minute.getTime() - day.getTime());
        assertEquals(15_000L, second.getTime() - minute.getTime());
        assertEquals(250L, milli.getTime() - second.getTime());
        // Unparsable text yields null rather than an exception; the pattern form rejects hour 25
        // the same way.
        assertNull(DateUtils.stringToDate("明天"));
        assertNull(DateUtils.StringToDate("25:99", "HH:mm"));
        // TodoMgr parses the default "now" back
        String now = DateUtils.getCurrentTime(null);
        // getCurrentTime's text survives a parse and re-format to the second.
        assertEquals(now, DateUtils.longToStr(DateUtils.stringToDate(now).getTime(), "yyyy-MM-dd HH:mm:ss"));

        // calendar: days between "yyyy-MM-dd" keys (only the day part counts), leap day included
        assertEquals(2, DateUtils.diff2("2024-03-01 08:00", "2024-02-28 23:00"));
        assertEquals(-1, DateUtils.diff2("2024-02-28", "2024-02-29"));
        assertEquals("2024-02-29", CalendarUtil.addDays(1, "2024-02-28"));
        assertEquals(Calendar.WEDNESDAY, CalendarUtil.getDayOfWeek("2024-02-28"));
        assertEquals("2024-02-28  星期三", CalendarUtil.getCalHeaderShowDate("2024-02-28 10:00"));
        // toTime formats seconds as mm:ss, so 75 s is 01:15.
        assertEquals("01:15", DateUtils.toTime(75));

        // A message sent one minute ago can still be recalled and one sent six minutes ago cannot,
        // so the limit lies between.
        long sent = System.currentTimeMillis() - 60_000L;
        assertTrue(DateUtils.isCanBack(sent));
        assertFalse(DateUtils.isCanBack(sent - 5 * 60_000L));
    }

    @Test
    public void fileAndAvatarUrlsFollowTheServerAddress() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceContext.initBaseInfo(app);
        // Every URL below is built from this server address.
        ServiceContext.setServer("127.0.0.1:8080");

        String url = ImagebaseUtils.getImageUrl("F1", "200");
        assertEquals("http://127.0.0.1:8080/file/F1?size=200", url);
        // getImageId takes the id back out of a size-qualified URL, and getFavBigUrl drops the
        // size query.
        assertEquals("F1", ImagebaseUtils.getImageId(url));
        assertEquals("http://127.0.0.1:8080/file/F1", ImagebaseUtils.getFavBigUrl(url));
        // User icon URLs are the same with or without the u__ prefix.
        assertEquals(ImagebaseUtils.getUserIconUrl("zhang"), ImagebaseUtils.getUserIconUrl("u__zhang"));
        assertEquals("http://127.0.0.1:8080/icon/user/zhang", ImagebaseUtils.getUserBigIconUrl("u__zhang"));
        // the login sends MD5(password)
        assertEquals("e10adc3949ba59abbe56e057f20f883e", DigestUtils.md5("123456"));
    }

    @Test
    public void chineseTextIsFoundByAnyOfItsCharacters() {
        // An in-memory database with an fts4 table. It is written with tokenize output and queried
        // with tokenizeBySmart output plus * for prefix matching.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE VIRTUAL TABLE t USING fts4(NAME)");
        db.execSQL("INSERT INTO t (NAME) VALUES (?)", new Object[]{MatchUtils.tokenize("张三丰 Team-A")});
        db.execSQL("INSERT INTO t (NAME) VALUES (?)", new Object[]{MatchUtils.tokenize("李四")});
        assertEquals(1, count(db, MatchUtils.tokenizeBySmart("三丰") + "*"));
        // tea with * matches as a prefix of Team.
        assertEquals(1, count(db, MatchUtils.tokenizeBySmart("tea") + "*"));
        // FTS syntax typed by the user is not read as syntax
        assertEquals(1, count(db, MatchUtils.tokenizeBySmart("\"张 OR") + "*"));
        db.close();
    }

    /**
     * Counts the matching rows, closing the cursor before returning.
     */
    private static int count(SQLiteDatabase db, String match) {
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM t WHERE t MATCH ?", new String[]{match});
        cursor.moveToFirst();
        int n = cursor.getInt(0);
        cursor.close();
        return n;
    }
}
