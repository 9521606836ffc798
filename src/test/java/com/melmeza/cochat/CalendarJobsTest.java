package com.melmeza.cochat;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.server.StandInServer;

import static org.junit.Assert.assertTrue;

/** The calendar's jobs through the running app, against the stand-in server. */
@RunWith(AppHost.class)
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

    /** The Me tab's "我的日程" opens the calendar; an event made there is saved and shows on its day. */
    @Test
    public void eventCreatedFromTheMeTabShowsOnItsDay() {
        Activity main = AppHost.logIn(AppHost.firstStart(), server, "13800000011", "abc12345");
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        main.findViewById(R.id.btn_setting).performClick();
        AppHost.run(300);
        assertTrue(tapRow(main.getWindow().getDecorView(), "我的日程"));
        Activity index = AppHost.next(main, 5000);
        assertTrue(String.valueOf(index), index instanceof CalendarIndexActivity);
        AppHost.run(1000);
        System.out.println(texts(index));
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
        System.out.println(texts(create));
        create.findViewById(R.id.right_content).performClick();
        Activity after = AppHost.next(create, 8000);
        assertTrue(String.valueOf(after), after instanceof CalendarIndexActivity);
        AppHost.run(1000);
        System.out.println(texts(after));
        assertTrue(texts(after), texts(after).contains("季度评审会"));
    }

    /** The screen's result goes back to the one that started it, as Android does when it finishes. */
    static void returnTo(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        Shadows.shadowOf(parent).receiveResult(child.getIntent(), Shadows.shadowOf(child).getResultCode(),
                Shadows.shadowOf(child).getResultIntent());
    }
}
