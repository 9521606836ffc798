package com.melmeza.cochat;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.melmeza.cochat.calendar.activity.CalendarCreateActivity;
import com.melmeza.cochat.calendar.activity.CalendarIndexActivity;
import com.melmeza.cochat.ui.activity.MainActivity;
import com.melmeza.echat.R;
import com.melmeza.function.eventlistener.LongConnection;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.shadows.ShadowDialog;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.server.StandInServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The calendar's jobs through the running app, against the stand-in server. The tests run in name order: each
 * later one works on the event an earlier one made.
 */
@RunWith(AppHost.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CalendarJobsTest {

    private static StandInServer server;
    private static String colleague;

    @BeforeClass
    public static void startServer() {
        server = StandInServer.start();
        server.addUser("13800000011", "abc12345", "李明", "总部");
        colleague = server.addUser("13800000012", "abc12345", "王芳", "总部");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void allow() {
        AppHost.grantPermissions();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR);
    }

    @After
    public void endApp() {
        AppHost.run(500);
        LongConnection.getInstance().disconnect();
    }

    static String texts(Activity a) {
        List<String> t = new ArrayList<String>();
        AppHost.visibleTexts(a.getWindow().getDecorView(), t);
        return a.getClass().getSimpleName() + " " + t;
    }

    /** Taps the shown row (the nearest clickable view around the text) that holds this text. */
    static boolean tapRow(View view, String text) {
        if (!view.isShown()) {
            return false;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.hasOnClickListeners()) {
                    return v.performClick();
                }
            }
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (tapRow(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Logs in and opens the calendar from the Me tab's "我的日程". */
    static Activity calendarOf(String login) {
        Activity main = AppHost.logIn(AppHost.firstStart(), server, login, "abc12345");
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        main.findViewById(R.id.btn_setting).performClick();
        AppHost.run(300);
        assertTrue(tapRow(main.getWindow().getDecorView(), "我的日程"));
        Activity index = AppHost.next(main, 5000);
        assertTrue(String.valueOf(index), index instanceof CalendarIndexActivity);
        AppHost.run(1500);
        return index;
    }

    /** Long-presses the list row showing the text and picks the menu item. */
    static void rowMenu(Activity a, String row, String item) {
        View v = find(a.getWindow().getDecorView(), row);
        while (!(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) v.getParent();
        int pos = list.getPositionForView(v);
        list.getOnItemLongClickListener().onItemLongClick(list, v, pos, list.getItemIdAtPosition(pos));
        AppHost.run(300);
        assertTrue(item, AppHost.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), item)
                || tapRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), item));
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The Me tab's "我的日程" opens the calendar; an event made there with a reminder and a participant is saved,
     * shows on its day, and can be edited.
     */
    @Test
    public void a_eventCreatedFromTheMeTabShowsOnItsDayAndIsEdited() {
        Activity index = calendarOf("13800000011");
        index.findViewById(R.id.right_image).performClick();
        Activity create = AppHost.next(index, 5000);
        assertTrue(String.valueOf(create), create instanceof CalendarCreateActivity);
        ((TextView) create.findViewById(R.id.note_title)).setText("季度评审会");
        // the reminder time (job 210): chosen on its own screen
        create.findViewById(R.id.remind_layout).performClick();
        Activity remind = AppHost.next(create, 5000);
        assertTrue(tapRow(remind.getWindow().getDecorView(), "提前10分钟"));
        returnTo(create, remind);
        // the participants: the colleague picker (the contacts area's screen) hands back its choice
        Intent picked = new Intent().putStringArrayListExtra("ids", new ArrayList<String>(Arrays.asList(colleague)))
                .putStringArrayListExtra("names", new ArrayList<String>(Arrays.asList("王芳")));
        create.findViewById(R.id.Relevant_personnel).performClick();
        Intent picker = Shadows.shadowOf(create).getNextStartedActivity();
        Shadows.shadowOf(create).receiveResult(picker, Activity.RESULT_OK, picked);
        create.findViewById(R.id.right_content).performClick();
        Activity after = AppHost.next(create, 8000);
        assertTrue(String.valueOf(after), after instanceof CalendarIndexActivity);
        AppHost.run(1000);
        assertTrue(texts(after), texts(after).contains("季度评审会"));

        rowMenu(after, "季度评审会", "编辑");
        Activity edit = AppHost.next(after, 5000);
        assertTrue(String.valueOf(edit), edit instanceof CalendarCreateActivity);
        assertTrue(texts(edit), texts(edit).contains("提前10分钟"));
        ((TextView) edit.findViewById(R.id.note_title)).setText("季度评审会（改）");
        edit.findViewById(R.id.right_content).performClick();
        Activity back = AppHost.next(edit, 8000);
        AppHost.run(1000);
        assertTrue(texts(back), texts(back).contains("季度评审会（改）"));
    }

    /** The participant gets the notice over the socket and sees the event on its day in their own calendar. */
    @Test
    public void b_participantGetsTheNoticeAndSeesTheEvent() {
        Activity index = calendarOf("13800000012");
        // an unread notice opens the calendar on its notices
        assertTrue(texts(index), texts(index).contains("相关日程通知") && texts(index).contains("季度评审会（改）"));
        index.findViewById(R.id.btn_conversation).performClick();
        AppHost.run(1500);
        assertFalse(texts(index), texts(index).contains("相关日程通知"));
        assertTrue(texts(index), texts(index).contains("季度评审会（改）"));
    }

    /** The creator deletes the event: it leaves the day. */
    @Test
    public void c_eventDeletedLeavesItsDay() {
        Activity index = calendarOf("13800000011");
        rowMenu(index, "季度评审会（改）", "删除");
        AppHost.run(1500);
        assertFalse(texts(index), texts(index).contains("季度评审会（改）"));
    }

    /** The screen's result goes back to the one that started it, as Android does when it finishes. */
    static void returnTo(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        Shadows.shadowOf(parent).receiveResult(child.getIntent(), Shadows.shadowOf(child).getResultCode(),
                Shadows.shadowOf(child).getResultIntent());
    }
}
