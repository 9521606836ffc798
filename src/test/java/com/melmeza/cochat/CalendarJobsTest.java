package com.melmeza.cochat;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.melmeza.cochat.calendar.activity.CalendarCreateActivity;
import com.melmeza.cochat.calendar.activity.CalendarIndexActivity;
import com.melmeza.cochat.calendar.activity.CalGroupDetailActivity;
import com.melmeza.cochat.calendar.activity.CalendarContentActivity;
import com.melmeza.cochat.calendar.activity.CalendarMsgSettingActivity;
import com.melmeza.cochat.calendar.activity.CalendarChooseActivity;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.function.body.CalendarRichtextMsgBody;
import com.melmeza.function.em.EMConversationManager;
import com.melmeza.function.em.EMMessage;
import com.melmeza.cochat.calendar.activity.CalendarSaveMyActivity;
import com.melmeza.cochat.calendar.activity.MeAgentActivity;
import com.melmeza.function.calendar.manager.CalenSetValMgr;
import com.melmeza.cochat.calendar.activity.SetUpGroupActivity;
import com.melmeza.cochat.calendar.fragment.PersonGroFragment;
import com.melmeza.cochat.calendar.activity.MyCalShareActivity;
import com.melmeza.cochat.calendar.activity.SetAgentedCalDetailActivity;
import com.melmeza.cochat.calendar.activity.ShareCalendarCreateActivity;
import com.melmeza.cochat.calendar.activity.WorkmateCalShareActivity;
import com.melmeza.cochat.receiver.AlarmReceiver;
import com.melmeza.base.bean.Bean;
import com.melmeza.function.calendar.dao.CalendarDao;
import com.melmeza.cochat.calendar.activity.ShareCalDetailActivity;
import com.melmeza.cochat.calendar.activity.ShareCalendarSettingActivity;
import com.melmeza.cochat.calendar.activity.BlackListActivity;
import com.melmeza.cochat.calendar.activity.CalendarPeopleListActivity;
import com.melmeza.cochat.calendar.fragment.ShareFragment;
import com.melmeza.cochat.editor.OpenCalHelper;
import com.melmeza.cochat.ui.activity.MainActivity;
import com.melmeza.cochat.user.activity.ForwardActivity;
import com.melmeza.echat.R;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The calendar's jobs through the running app, against the stand-in server. The tests run in name order: each
 * later one works on the event an earlier one made.
 */
@RunWith(AppHost.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@Config(qualifiers = "h1600dp")
public class CalendarJobsTest extends AppJobs {

    private static String colleague;
    private static String owner;

    @BeforeClass
    public static void startServer() {
        server = StandInServer.start();
        owner = server.addUser("13800000011", "abc12345", "李明", "总部");
        colleague = server.addUser("13800000012", "abc12345", "王芳", "总部");
        server.addApp(AppHost.app("日程", "CALENDAR", "/app/calendar", "办公"));
    }

    @Before
    public void allowCalendar() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR);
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

    /** The list row showing the text. */
    static View row(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        assertTrue(texts(a), v != null);
        while (!(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** Taps the list row showing the text. */
    static void tapListRow(Activity a, String text) {
        View v = row(a, text);
        AdapterView<?> list = (AdapterView<?>) v.getParent();
        int pos = list.getPositionForView(v);
        list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
    }

    /** Long-presses the list row showing the text and picks the menu item. */
    static void rowMenu(Activity a, String text, String item) {
        View v = row(a, text);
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
     * The Me tab's "我的日程" opens the calendar; an event made there with a reminder, a place and a participant is saved,
     * shows on its day, and can be edited.
     */
    @Test
    public void a_eventCreatedFromTheMeTabShowsOnItsDayAndIsEdited() {
        Activity index = calendarOf("13800000011");
        index.findViewById(R.id.right_image).performClick();
        Activity create = AppHost.next(index, 5000);
        assertTrue(String.valueOf(create), create instanceof CalendarCreateActivity);
        ((TextView) create.findViewById(R.id.note_title)).setText("季度评审会");
        // the reminder time: chosen on its own screen
        create.findViewById(R.id.remind_layout).performClick();
        Activity remind = AppHost.next(create, 5000);
        assertTrue(tapRow(remind.getWindow().getDecorView(), "提前10分钟"));
        returnTo(create, remind);
        // the place: the map picker (the maps area's screen) hands back its choice
        com.melmeza.function.gaodemap.Location place = new com.melmeza.function.gaodemap.Location();
        place.latitude = 31.2397;
        place.longitude = 121.4998;
        place.address = "上海市浦东新区世纪大道100号";
        place.name = "环球金融中心";
        create.findViewById(R.id.rl_localtion).performClick();
        Shadows.shadowOf(create).receiveResult(Shadows.shadowOf(create).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("position_data", place));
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

        Activity edit = editorOf(after, "季度评审会");
        assertTrue(texts(edit), texts(edit).contains("提前10分钟"));
        ((TextView) edit.findViewById(R.id.note_title)).setText("季度评审会（改）");
        edit.findViewById(R.id.right_content).performClick();
        Activity back = AppHost.next(edit, 8000);
        AppHost.run(1000);
        assertTrue(texts(back), texts(back).contains("季度评审会（改）"));
    }

    /** Opens the event's editor from its row's menu in the calendar. */
    static Activity editorOf(Activity index, String title) {
        rowMenu(index, title, "编辑");
        Activity edit = AppHost.next(index, 5000);
        assertTrue(String.valueOf(edit), edit instanceof CalendarCreateActivity);
        return edit;
    }

    /** Saves the editor; returns the field of the event with this title as the server keeps it. */
    static String savedOnServer(Activity edit, String title, String field) {
        edit.findViewById(R.id.right_content).performClick();
        AppHost.next(edit, 8000);
        AppHost.run(1000);
        String value = null;
        for (java.util.Map<String, Object> r : server.records("CC_OPEN_CAL")) {
            value = title.equals(r.get("CAL_TITLE")) ? String.valueOf(r.get(field)) : value;
        }
        return value;
    }

    /** Marking the event important while editing it is saved with it. */
    @Test
    public void aa_eventMarkedImportantWhileEditing() {
        Activity edit = editorOf(calendarOf("13800000011"), "季度评审会（改）");
        edit.findViewById(R.id.iv_is_false).performClick();
        assertEquals("1", savedOnServer(edit, "季度评审会（改）", "IS_IMPORTANT"));
    }

    /** An event made on another of my clients with a reminder a week ahead keeps it when I edit the event here. */
    @Test
    public void ab_weekAheadReminderKeptWhenEditedHere() {
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        AppHost.serverCall(server, "13800000011", "abc12345", "CC_OPEN_CAL.saveCal", "{\"CAL_TITLE\":\"供应商年度走访\","
                + "\"CAL_START_TIME\":\"" + today + " 09:00\",\"CAL_END_TIME\":\"" + today + " 10:00\","
                + "\"FULL_DAY\":\"2\",\"CAL_REMIND\":\"10080\",\"CAL_TYPE\":\"1\"}");
        Activity edit = editorOf(calendarOf("13800000011"), "供应商年度走访");
        assertTrue(texts(edit), texts(edit).contains("提前1周"));
        ((TextView) edit.findViewById(R.id.note_title)).setText("供应商年度走访（改）");
        assertEquals("10080", savedOnServer(edit, "供应商年度走访（改）", "CAL_REMIND"));
    }

    /**
     * The participant gets the notice over the socket; the calendar's workbench tile opens on it, and the event shows
     * on its day in their own calendar.
     */
    @Test
    public void b_participantGetsTheNoticeAndSeesTheEvent() {
        Activity index = AppHost.openTile(AppHost.logIn(AppHost.firstStart(), server, "13800000012", "abc12345"), "日程");
        assertTrue(String.valueOf(index), index instanceof CalendarIndexActivity);
        AppHost.run(1500);
        // an unread notice opens the calendar on its notices
        assertTrue(texts(index), texts(index).contains("相关日程通知") && texts(index).contains("季度评审会（改）"));
        index.findViewById(R.id.btn_conversation).performClick();
        AppHost.run(1500);
        assertFalse(texts(index), texts(index).contains("相关日程通知"));
        assertTrue(texts(index), texts(index).contains("季度评审会（改）"));
    }

    /** The colleague picker (the contacts area's screen) hands back its choice to the screen that opened it. */
    static void pick(Activity a, String id, String name) {
        Intent picker = Shadows.shadowOf(a).getNextStartedActivity();
        Shadows.shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("ids", new ArrayList<String>(Arrays.asList(id)))
                .putStringArrayListExtra("names", new ArrayList<String>(Arrays.asList(name))));
        AppHost.run(1500);
    }

    /** I log in and open the calendar's sharing screen (授权共享) from its discovery tab. */
    static Activity sharingScreen(String login) {
        Activity index = calendarOf(login);
        index.findViewById(R.id.btn_discovery).performClick();
        AppHost.run(1000);
        index.findViewById(R.id.ll_authorization).performClick();
        Activity share = AppHost.next(index, 5000);
        assertTrue(String.valueOf(share), share instanceof MyCalShareActivity);
        return share;
    }

    /** I share my calendar with a colleague from the sharing tab. */
    @Test
    public void c_calendarSharedWithAColleague() {
        Activity share = sharingScreen("13800000011");
        share.findViewById(R.id.right_image).performClick();
        pick(share, colleague, "王芳");
        assertTrue(texts(share), texts(share).contains("王芳"));
    }

    /** The colleagues I share my calendar with are grouped by the first letter of their name, or by department. */
    @Test
    public void ca_colleaguesSharedWithGroupedByLetterOrDepartment() {
        Activity share = sharingScreen("13800000011");
        AppHost.run(1500);
        assertTrue(texts(share), texts(share).contains("W") && texts(share).contains("王芳"));
        assertTrue(AppHost.tapText(share.getWindow().getDecorView(), "按部门"));
        AppHost.run(500);
        assertFalse(texts(share), texts(share).contains("W"));
        assertTrue(texts(share), texts(share).contains("总部") && texts(share).contains("王芳"));
    }

    /** The colleague sees my calendar and my event in it; once I am on their blacklist, they no longer do. */
    @Test
    public void d_colleagueSeesTheSharedCalendarUntilBlacklisted() {
        Activity index = calendarOf("13800000012");
        index.findViewById(R.id.btn_discovery).performClick();
        AppHost.run(1500);
        tapListRow(index, "李明");
        Activity detail = AppHost.next(index, 5000);
        assertTrue(String.valueOf(detail), detail instanceof ShareCalDetailActivity);
        AppHost.run(1500);
        assertTrue(texts(detail), texts(detail).contains("季度评审会（改）"));
        String start = null; // the event's own start time shows on its row
        for (java.util.Map<String, Object> r : server.records("CC_OPEN_CAL")) {
            start = "季度评审会（改）".equals(r.get("CAL_TITLE")) ? String.valueOf(r.get("CAL_START_TIME")).substring(11, 16) : start;
        }
        assertTrue(start + texts(detail), texts(detail).contains(start + " ~ "));
        detail.finish();

        rowMenu(index, "李明", "加入黑名单");
        AppHost.run(1500);
        assertFalse(texts(index), texts(index).contains("李明"));
        // the sharing settings (the tab's bar button) list the blacklist
        for (android.support.v4.app.Fragment f : ((CalendarIndexActivity) index).getSupportFragmentManager().getFragments()) {
            if (f instanceof ShareFragment) {
                f.getView().findViewById(R.id.right_image).performClick();
            }
        }
        Activity settings = AppHost.next(index, 5000);
        assertTrue(String.valueOf(settings), settings instanceof ShareCalendarSettingActivity);
        settings.findViewById(R.id.share_black_list).performClick();
        Activity black = AppHost.next(settings, 5000);
        assertTrue(String.valueOf(black), black instanceof BlackListActivity);
        AppHost.run(1500);
        assertTrue(texts(black), texts(black).contains("李明"));
        Activity again = AppHost.launch(ShareCalDetailActivity.class,
                new Intent(index, ShareCalDetailActivity.class).putExtra("USER_CODE", owner));
        AppHost.run(1500);
        assertTrue(texts(again), texts(again).contains("李明的日程"));
        assertFalse(texts(again), texts(again).contains("季度评审会（改）"));
    }

    /** The blacklist row's 删除 takes the colleague off the list shown. */
    @Test
    public void d_deleteTakesTheRowOffTheBlacklist() {
        Activity index = calendarOf("13800000012");
        Activity black = AppHost.launch(BlackListActivity.class, new Intent(index, BlackListActivity.class));
        AppHost.run(1500);
        row(black, "李明").findViewById(R.id.tv_del).performClick();
        AppHost.run(1500);
        assertFalse(texts(black), texts(black).contains("李明"));
        assertEquals("已将该用户删除!", ShadowToast.getTextOfLatestToast());
    }

    /** Moved out of my blacklist, the colleague's calendar shows to me again. */
    @Test
    public void da_colleagueMovedOutOfTheBlacklistIsSeenAgain() {
        Activity index = calendarOf("13800000012");
        Activity black = AppHost.launch(BlackListActivity.class, new Intent(index, BlackListActivity.class));
        AppHost.run(1500);
        row(black, "李明").findViewById(R.id.tv_move_out).performClick();
        AppHost.run(1500);
        assertFalse(texts(black), texts(black).contains("李明"));
        Activity again = AppHost.launch(ShareCalDetailActivity.class,
                new Intent(index, ShareCalDetailActivity.class).putExtra("USER_CODE", owner));
        AppHost.run(1500);
        assertTrue(texts(again), texts(again).contains("季度评审会（改）"));
    }

    /** The colleagues who share with me are grouped by the first letter of their name, or by department. */
    @Test
    public void db_sharingColleaguesGroupedByLetterOrDepartment() {
        Activity index = calendarOf("13800000012");
        index.findViewById(R.id.btn_discovery).performClick();
        AppHost.run(1500);
        assertTrue(texts(index), texts(index).contains("L") && texts(index).contains("李明"));
        assertTrue(AppHost.tapText(index.getWindow().getDecorView(), "按部门"));
        AppHost.run(500);
        assertFalse(texts(index), texts(index).contains("L"));
        assertTrue(texts(index), texts(index).contains("总部") && texts(index).contains("李明"));
    }

    /** A colleague who belongs to no department shares his calendar with me. */
    @Test
    public void dc_colleagueWithoutADepartmentSharesHisCalendar() {
        server.addUser("13800000013", "abc12345", "赵强", "");
        Activity share = sharingScreen("13800000013");
        share.findViewById(R.id.right_image).performClick();
        pick(share, colleague, "王芳");
        assertTrue(texts(share), texts(share).contains("王芳"));
    }

    /** Grouped by department, the sharing colleague without a department is listed too. */
    @Test
    public void dd_colleagueWithoutADepartmentGroupedByDepartment() {
        Activity index = calendarOf("13800000012");
        index.findViewById(R.id.btn_discovery).performClick();
        AppHost.run(1500);
        assertTrue(AppHost.tapText(index.getWindow().getDecorView(), "按部门"));
        AppHost.run(500);
        assertTrue(texts(index), texts(index).contains("赵强") && texts(index).contains("李明"));
    }

    /** The colleagues' calendars I act for, from the sharing tab. */
    static Activity workmates(Activity index) {
        index.findViewById(R.id.btn_discovery).performClick();
        AppHost.run(1000);
        index.findViewById(R.id.ll_other_calendar).performClick();
        Activity workmates = AppHost.next(index, 5000);
        assertTrue(String.valueOf(workmates), workmates instanceof WorkmateCalShareActivity);
        AppHost.run(1000);
        return workmates;
    }

    /** I appoint a colleague as the agent of my calendar. */
    @Test
    public void e_agentAppointed() {
        Activity workmates = workmates(calendarOf("13800000011"));
        assertTrue(AppHost.tapText(workmates.getWindow().getDecorView(), "授权人员"));
        Activity agents = AppHost.next(workmates, 5000);
        assertTrue(String.valueOf(agents), agents instanceof MeAgentActivity);
        AppHost.run(1000);
        agents.findViewById(R.id.right_image).performClick();
        pick(agents, colleague, "王芳");
        assertTrue(texts(agents), texts(agents).contains("王芳"));
    }

    /** The agent opens my calendar among those they act for and writes an event into it. */
    @Test
    public void f_agentCreatesAnEventInMyCalendar() {
        Activity workmates = workmates(calendarOf("13800000012"));
        tapListRow(workmates, "李明");
        Activity theirs = AppHost.next(workmates, 5000);
        assertTrue(String.valueOf(theirs), theirs instanceof SetAgentedCalDetailActivity);
        AppHost.run(1000);
        assertTrue(AppHost.tapText(theirs.getWindow().getDecorView(), "填写日程"));
        Activity create = AppHost.next(theirs, 5000);
        assertTrue(String.valueOf(create), create instanceof ShareCalendarCreateActivity);
        ((TextView) create.findViewById(R.id.note_title)).setText("代拟：部门周报");
        create.findViewById(R.id.right_content).performClick();
        AppHost.run(2000);
        assertTrue(create.isFinishing());
        // back on my calendar, the agent opens the event and edits it for me
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(theirs);
        AppHost.run(1500);
        tapListRow(theirs, "代拟：部门周报");
        Activity show = AppHost.next(theirs, 5000);
        assertTrue(String.valueOf(show), show instanceof com.melmeza.cochat.editor.htmleditor.AgentCalShowActivity);
        AppHost.run(1500);
        show.findViewById(R.id.right_image).performClick();
        AppHost.run(300);
        assertTrue(AppHost.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "修改"));
        Activity edit = AppHost.next(show, 5000);
        assertTrue(String.valueOf(edit), edit instanceof ShareCalendarCreateActivity);
        assertEquals("代拟：部门周报", ((TextView) edit.findViewById(R.id.note_title)).getText().toString());
        edit.findViewById(R.id.right_content).performClick();
        AppHost.run(2000);
        assertTrue(edit.isFinishing());
    }

    /** The event the agent wrote shows in my own calendar. */
    @Test
    public void g_agentsEventShowsInMine() {
        Activity index = calendarOf("13800000011");
        assertTrue(texts(index), texts(index).contains("代拟：部门周报"));
    }

    /** The reminder's broadcast shows the dialog over the current screen, posts the notification and plays the sound. */
    @Test
    public void h_reminderShowsDialogAndNotification() {
        Activity index = calendarOf("13800000011");
        Bean event = null;
        for (Bean b : new CalendarDao().findsAll()) {
            if ("代拟：部门周报".equals(b.getStr("CAL_TITLE"))) {
                event = b;
            }
        }
        assertTrue(event != null);
        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        index.sendBroadcast(new Intent(index, AlarmReceiver.class).setAction(event.getStr("CAL_ID"))
                .putExtra("bean", event.toString()));
        AppHost.run(1000);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> t = new ArrayList<String>();
        AppHost.visibleTexts(dialog.getWindow().getDecorView(), t);
        assertTrue(t.toString(), t.contains("日程提醒") && t.contains("代拟：部门周报"));
        NotificationManager nm = (NotificationManager) index.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = Shadows.shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("日程：代拟：部门周报", Shadows.shadowOf(posted.get(0)).getContentTitle().toString());
        // the bundled sound (assets/alarm.mp3) plays
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    /**
     * A calendar group is set up with a member, and the team calendar of the group shows the member's events. The
     * group screens have no starter in the tree (PersonGroFragment is hosted by nothing): the test opens the set-up
     * screen and shows the group list in the calendar screen.
     */
    @Test
    public void i_groupSetUpAndItsTeamCalendarShowsMembersEvents() {
        Activity index = calendarOf("13800000012");
        Activity setup = AppHost.launch(SetUpGroupActivity.class, new Intent(index, SetUpGroupActivity.class));
        ((TextView) setup.findViewById(R.id.groupName)).setText("项目组");
        setup.findViewById(R.id.addUser).performClick();
        pick(setup, owner, "李明");
        assertTrue(AppHost.tapText(setup.getWindow().getDecorView(), "保存"));
        AppHost.run(1500);
        assertTrue(setup.isFinishing());

        ((CalendarIndexActivity) index).getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, new PersonGroFragment()).commitNow();
        AppHost.run(1500);
        tapListRow(index, "项目组");
        Activity team = AppHost.next(index, 5000);
        assertTrue(String.valueOf(team), team instanceof CalGroupDetailActivity);
        AppHost.run(1500);
        assertTrue(texts(team), texts(team).contains("代拟：部门周报"));
    }

    /** A calendar group of the sharing tab's groups screen opens its team calendar with the members' events. */
    @Test
    public void ib_teamCalendarOpenedFromTheSharingTabsGroups() {
        AppHost.serverCall(server, "13800000012", "abc12345", "CC_COMM_TAGS.editTag",
                "{\"TAG_NAME\":\"出差组\",\"SERV_ID\":\"CC_OPEN_CAL_TAG\",\"IS_PUBLIC\":\"2\",\"ADD_MEMBERS\":[\"" + owner + "\"]}");
        Activity index = calendarOf("13800000012");
        index.findViewById(R.id.btn_discovery).performClick();
        AppHost.run(1000);
        index.findViewById(R.id.ll_cal_tag).performClick();
        Activity groups = AppHost.next(index, 5000);
        AppHost.run(1500);
        tapListRow(groups, "出差组");
        Activity team = AppHost.next(groups, 5000);
        assertTrue(String.valueOf(team), team instanceof CalGroupDetailActivity);
        AppHost.run(1500);
        assertTrue(texts(team), texts(team).contains("代拟：部门周报"));
    }

    /** The notice settings (started by nothing in the tree): each switch flips its stored value and its icon. */
    @Test
    public void j_noticeSettingsFlipAndStay() {
        Activity index = calendarOf("13800000011");
        Activity settings = AppHost.launch(CalendarMsgSettingActivity.class, new Intent(index, CalendarMsgSettingActivity.class));
        long before = CalenSetValMgr.getRltNewNtf();
        settings.findViewById(R.id.calendar_new_control).performClick();
        assertEquals(before == 1L ? 2L : 1L, CalenSetValMgr.getRltNewNtf());
        settings.findViewById(R.id.calendar_new_control).performClick();
        assertEquals(before == 1L ? 1L : 2L, CalenSetValMgr.getRltNewNtf());
    }

    /** The content editor (started by nothing in the tree) hands the edited text back when left. */
    @Test
    public void k_contentEditorReturnsTheText() {
        Activity index = calendarOf("13800000011");
        Activity content = AppHost.launch(CalendarContentActivity.class,
                new Intent(index, CalendarContentActivity.class).putExtra("content", "议程"));
        assertTrue(texts(content), texts(content).contains("议程"));
        ((TextView) content.findViewById(R.id.edit_calendar_content)).setText("议程：预算与排期");
        content.findViewById(R.id.back_parent).performClick();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(content).getResultCode());
        assertEquals("议程：预算与排期", Shadows.shadowOf(content).getResultIntent().getStringExtra("text"));
    }

    /** A participant opens the colleague's event from its notice and saves it as an own event under a new id and a title of their own. */
    @Test
    public void l_sharedEventSavedAsMine() {
        Activity index = calendarOf("13800000012");
        index.findViewById(R.id.btn_conversation).performClick();
        AppHost.run(1500);
        Bean event = null;
        for (Bean b : new CalendarDao().findAll()) {
            if ("季度评审会（改）".equals(b.getStr("CAL_TITLE"))) {
                event = b;
            }
        }
        assertTrue(texts(index) + new CalendarDao().findAll(), event != null);
        // the event opened from its notice offers to save it
        index.findViewById(R.id.btn_cal_mess).performClick();
        AppHost.run(1000);
        assertTrue(texts(index), tapRow(index.getWindow().getDecorView(), "季度评审会（改）"));
        Activity show = AppHost.next(index, 5000);
        assertTrue(String.valueOf(show), show instanceof com.melmeza.cochat.editor.htmleditor.CalShowActivity);
        AppHost.run(1500);
        show.findViewById(R.id.right_image).performClick();
        AppHost.run(300);
        assertTrue(AppHost.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "保存"));
        Activity save = AppHost.next(show, 5000);
        assertTrue(String.valueOf(save), save instanceof CalendarSaveMyActivity);
        assertTrue(texts(save), texts(save).contains("季度评审会（改）"));
        ((TextView) save.findViewById(R.id.note_title)).setText("季度评审会（我的）");
        save.findViewById(R.id.right_content).performClick();
        AppHost.run(2000);
        assertTrue(save.isFinishing());
        boolean mine = false;
        for (java.util.Map<String, Object> r : server.records("CC_OPEN_CAL")) {
            mine |= "季度评审会（我的）".equals(r.get("CAL_TITLE")) && colleague.equals(r.get("S_USER"))
                    && !event.getStr("CAL_ID").equals(r.get("CAL_ID"));
        }
        assertTrue(server.records("CC_OPEN_CAL").toString(), mine);
    }

    /** An event picked from the chat's calendar chooser goes into that chat as an event card. */
    @Test
    public void m_eventPickedIntoAChat() {
        Activity index = calendarOf("13800000011");
        String chat = IDUtils.getFullId(colleague, IDUtils.IDType.TYPE_USER);
        Activity choose = AppHost.launch(CalendarChooseActivity.class,
                new Intent(index, CalendarChooseActivity.class).putExtra("toChatObjId", chat));
        AppHost.run(1500);
        tapListRow(choose, "季度评审会（改）");
        AppHost.run(2000);
        assertTrue(choose.isFinishing());
        EMMessage sent = EMConversationManager.getInstance().getConversation(chat).getLastMessage();
        assertEquals("季度评审会（改）", ((CalendarRichtextMsgBody) sent.getBody()).getTitle());
        assertEquals(EMMessage.Status.SUCCESS, sent.status);
    }

    /** A participant forwards the event's notice from the notices tab to the creator: the event card arrives in that chat. */
    @Test
    public void n_noticeForwardedIntoAChat() {
        Activity index = calendarOf("13800000012");
        index.findViewById(R.id.btn_cal_mess).performClick();
        AppHost.run(1000);
        View notice = find(index.getWindow().getDecorView(), "季度评审会（改）");
        assertTrue(texts(index), notice != null);
        while (!notice.hasOnLongClickListeners()) {
            notice = (View) notice.getParent();
        }
        notice.performLongClick();
        AppHost.run(300);
        assertTrue(AppHost.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "转发"));
        Activity forward = AppHost.next(index, 5000);
        assertTrue(String.valueOf(forward), forward instanceof ForwardActivity);
        ((ForwardActivity) forward).onActivityResult(1, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("ids", new ArrayList<String>(Arrays.asList(owner))));
        AppHost.run(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        AppHost.run(2000);
        EMMessage sent = EMConversationManager.getInstance()
                .getConversation(IDUtils.getFullId(owner, IDUtils.IDType.TYPE_USER)).getLastMessage();
        assertEquals("季度评审会（改）", ((CalendarRichtextMsgBody) sent.getBody()).getTitle());
        assertEquals(EMMessage.Status.SUCCESS, sent.status);
    }

    /**
     * With the app's editor switch on the native editor (OpenCalHelper.editorType, which nothing in the tree sets),
     * an event's content is written in the native editor, saved with the event, and shown by the native view.
     */
    @Test
    public void o_eventContentWrittenAndShownInTheNativeEditor() {
        OpenCalHelper.editorType = OpenCalHelper.NATIVE_EDITOR;
        try {
            Activity index = calendarOf("13800000011");
            index.findViewById(R.id.right_image).performClick();
            Activity create = AppHost.next(index, 5000);
            create.findViewById(R.id.calendar_content).performClick();
            Activity editor = AppHost.next(create, 5000);
            assertTrue(String.valueOf(editor), editor instanceof com.melmeza.cochat.editor.nativaeditor.CalEditorActivity);
            ((TextView) editor.findViewById(R.id.ne_editor)).setText("部门团建\n周五下午在郊野公园");
            editor.onBackPressed();
            AppHost.run(1500);
            returnTo(create, editor);
            assertTrue(texts(create), texts(create).contains("部门团建"));
            create.findViewById(R.id.right_content).performClick();
            Activity after = AppHost.next(create, 8000);
            AppHost.run(1000);
            tapListRow(after, "部门团建");
            Activity show = AppHost.next(after, 5000);
            assertTrue(String.valueOf(show), show instanceof com.melmeza.cochat.editor.nativaeditor.CalShowActivity);
            AppHost.run(1500);
            assertTrue(((TextView) show.findViewById(R.id.ne_editor)).getText().toString().contains("周五下午在郊野公园"));
        } finally {
            OpenCalHelper.editorType = OpenCalHelper.HTML_EDITOR;
        }
    }

    /** The creator opens the event from its day: its reminder and participant show, and it is forwarded into a chat. */
    @Test
    public void p_eventViewedAndForwardedIntoAChat() {
        Activity index = calendarOf("13800000011");
        tapListRow(index, "季度评审会（改）");
        Activity show = AppHost.next(index, 5000);
        assertTrue(String.valueOf(show), show instanceof com.melmeza.cochat.editor.htmleditor.CalShowActivity);
        AppHost.run(1500);
        // the title and content are the web editor's page; the reminder, participants and place are the screen's own
        assertTrue(texts(show), texts(show).contains("提前10分钟") && texts(show).contains("王芳")
                && texts(show).contains("上海市浦东新区世纪大道100号"));
        show.findViewById(R.id.rl_people).performClick();
        Activity people = AppHost.next(show, 5000);
        assertTrue(String.valueOf(people), people instanceof CalendarPeopleListActivity);
        AppHost.run(500);
        assertTrue(texts(people), texts(people).contains("王芳"));
        show.findViewById(R.id.right_image).performClick();
        AppHost.run(300);
        assertTrue(AppHost.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "发送给朋友"));
        Activity forward = AppHost.next(show, 5000);
        assertTrue(String.valueOf(forward), forward instanceof ForwardActivity);
        ((ForwardActivity) forward).onActivityResult(1, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("ids", new ArrayList<String>(Arrays.asList(colleague))));
        AppHost.run(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        AppHost.run(2000);
        EMMessage sent = EMConversationManager.getInstance()
                .getConversation(IDUtils.getFullId(colleague, IDUtils.IDType.TYPE_USER)).getLastMessage();
        assertEquals("季度评审会（改）", ((CalendarRichtextMsgBody) sent.getBody()).getTitle());
        assertEquals(EMMessage.Status.SUCCESS, sent.status);
    }

    /** I revoke my agent from the agents screen: the row goes and the server keeps no agent of mine. */
    @Test
    public void q_agentRevoked() {
        Activity workmates = workmates(calendarOf("13800000011"));
        assertTrue(AppHost.tapText(workmates.getWindow().getDecorView(), "授权人员"));
        Activity agents = AppHost.next(workmates, 5000);
        AppHost.run(1000);
        rowMenu(agents, "王芳", "撤销授权");
        AppHost.run(1500);
        assertFalse(texts(agents), texts(agents).contains("王芳"));
        assertTrue(server.records("CC_OPEN_CAL_AGENT").toString(), server.records("CC_OPEN_CAL_AGENT").isEmpty());
    }

    /** The former agent no longer finds my calendar among those they act for. */
    @Test
    public void r_formerAgentNoLongerListsMyCalendar() {
        Activity workmates = workmates(calendarOf("13800000012"));
        assertFalse(texts(workmates), texts(workmates).contains("李明"));
    }

    /** The creator deletes the event: it leaves the day. */
    @Test
    public void z_eventDeletedLeavesItsDay() {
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
