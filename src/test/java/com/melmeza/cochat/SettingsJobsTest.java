/*
 * Drives the app's Me tab, profile, settings, security, reminder, gesture-lock, debug and
 * web-bridge screens under Robolectric, against a server started once for the class, and checks
 * what each screen shows as well as what the server has recorded afterwards. Most tests log in
 * through loggedIn or through a user of their own, reach a screen with fromMeTab and tap, then
 * give the app time with AppHost.run and read the server's tables through serverRecord or
 * dbUploads. Some tests push events to the logged-in user (an error, a new version, upload
 * requests) and watch how the app reacts. The static server, userCode and appId are shared by
 * every test in the class.
 */
package com.melmeza.cochat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.melmeza.base.helper.StorageHelper;
import com.melmeza.base.log.WriteErrorLogUtil;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.services.ServiceContext;
import com.melmeza.cochat.debug.activity.ChangeIPActivity;
import com.melmeza.function.dao.FileCacheDao;
import com.melmeza.cochat.lock.LockPatternView;
import com.melmeza.cochat.login.activity.LoginBaseActivity;
import com.melmeza.cochat.login.activity.LoginSecondActivity;
import com.melmeza.cochat.notify.EMNotifier;
import com.melmeza.cochat.setting.activity.AndyViewPagerActivity;
import com.melmeza.cochat.setting.activity.ClearListActivity;
import com.melmeza.cochat.setting.activity.CountProtectActivity;
import com.melmeza.cochat.setting.activity.DiagnoseActivity;
import com.melmeza.cochat.setting.activity.UserBlackActivity;
import com.melmeza.cochat.ui.activity.GeneralClearActivity;
import com.melmeza.cochat.ui.activity.HelpActivity;
import com.melmeza.cochat.login.activity.ResetPsdActivity;
import com.melmeza.cochat.login.activity.SafeCodeActivity;
import com.melmeza.cochat.ui.activity.ChangePhoneNumberActivity;
import com.melmeza.cochat.ui.activity.ChooseActivity;
import com.melmeza.cochat.ui.activity.CreateGestureActivity;
import com.melmeza.cochat.ui.activity.GeneralActivity;
import com.melmeza.cochat.ui.activity.MainActivity;
import com.melmeza.cochat.ui.activity.MyInformationActivity;
import com.melmeza.cochat.ui.activity.TextsizeChangeActivity;
import com.melmeza.cochat.ui.activity.UnlockGestureActivity;
import com.melmeza.cochat.ui.activity.UpdateDetailedActivity;
import com.melmeza.cochat.user.activity.AdviceActivity;
import com.melmeza.cochat.user.activity.AppVersionActivity;
import com.melmeza.cochat.user.activity.CommonActivity;
import com.melmeza.cochat.user.activity.IntimitySettingActivity;
import com.melmeza.cochat.user.activity.MessageActivity;
import com.melmeza.cochat.user.activity.MessagesRemindSettingActivity;
import com.melmeza.cochat.user.activity.RemindActivity;
import com.melmeza.echat.R;
import com.melmeza.function.dis.RedFlagEventMgr;
import com.melmeza.function.eventlistener.LongConnection;
import com.melmeza.function.setting.service.SettingMgr;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import androidx.test.platform.app.InstrumentationRegistry;
import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The Me tab, its profile and settings screens, the server's commands to the app and the debug screens. */
@RunWith(AppHost.class)
public class SettingsJobsTest extends AppJobs {

    /**
     * Login name of the user that loggedIn signs in as; tests that must not disturb this user's
     * server settings or password add a user of their own.
     */
    private static final String USER = "13800000003";
    private static final String PASSWORD = "abc12345";
    /**
     * The code addUser returns for that user, the key under which the server's user and settings
     * tables are searched in serverRecord calls.
     */
    private static String userCode;
    /**
     * Id of the bank app registered in startServer; pageCalls uses it to look the app up in
     * AppDefMgr's cache before opening its page.
     */
    private static String appId;

    /**
     * Runs once before any test in the class; server is a field inherited from AppJobs, so the
     * users and the app added here stay for every test that follows.
     */
    @BeforeClass
    public static void startServer() {
        server = StandInServer.start();
        userCode = server.addUser(USER, PASSWORD, "王五", "总部");
        // The access URL points at the server's own HTTP base, so the app's page is served from
        // the same server the tests inspect.
        appId = server.addApp(map("NAME", "示例银行", "APP_CODE", "BANK", "ACCESS_URL", server.httpBase() + "/apps/bank/index.html",
                "CLASS_NAME", "办公"));
    }

    /**
     * Starts the app from scratch and logs in as USER; the assertion message prints the activity
     * actually reached when login lands anywhere other than the main screen.
     */
    private static MainActivity loggedIn() {
        Activity main = AppHost.logIn(AppHost.firstStart(), server, USER, PASSWORD);
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        return (MainActivity) main;
    }

    /** The Me tab shown and one of its rows tapped; the screen it opens. */
    private static Activity fromMeTab(MainActivity main, int row) {
        // Switches to the Me tab first, because the rows clicked next belong to that tab; the 300
        // ms run lets the switch settle before the row is clicked.
        main.findViewById(R.id.btn_setting).performClick();
        AppHost.run(300);
        main.findViewById(row).performClick();
        // Not checked for null here: callers assert the type of the returned screen, and an
        // instanceof check on null fails with the value printed.
        return AppHost.next(main, 5000);
    }

    /**
     * Like fromMeTab but for any screen, and it fails at once, naming the screen, when nothing
     * opens within 5000 ms.
     */
    private static Activity tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        Activity next = AppHost.next(screen, 5000);
        assertNotNull("nothing opened from " + screen, next);
        return next;
    }

    /** The zipped databases uploaded so far. */
    private static List<Map<String, Object>> dbUploads() {
        // A new list is built on each call, so callers can hold a result from before an event and
        // compare its size with a later call.
        List<Map<String, Object>> zips = new ArrayList<>();
        for (Map<String, Object> r : server.records("SY_COMM_FILE")) {
            // String.valueOf turns a missing FILE_CAT into the text "null", so rows without a
            // category are skipped instead of throwing; other categories, such as the hidden
            // settings row's ANDROID_UPLOAD, are not counted here.
            if ("DB_FILE_ANDROID".equals(String.valueOf(r.get("FILE_CAT")))) {
                zips.add(r);
            }
        }
        return zips;
    }

    /**
     * Returns the first record of the table whose column, as text, equals value, or null when none
     * does; comparing through String.valueOf lets a numeric column match its digits. value must
     * not be null.
     */
    private static Map<String, Object> serverRecord(String serv, String column, String value) {
        for (Map<String, Object> r : server.records(serv)) {
            if (value.equals(String.valueOf(r.get(column)))) {
                return r;
            }
        }
        return null;
    }

    /** Draws the pattern through the cells numbered 1-9, row by row, as a finger would. */
    private static void draw(LockPatternView view, int... cells) {
        // Each of the 3×3 cells gets a third of the padded width and height; with a 300 px wide
        // view and no padding, w is 100, so cell 6 lands at x = (5 % 3)·100 + 50 = 250 and in the
        // second row, y = 1·h + h/2.
        float w = (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()) / 3f;
        float h = (view.getHeight() - view.getPaddingTop() - view.getPaddingBottom()) / 3f;
        // All events share one timestamp; the view is only given positions, as down at the first
        // cell and move for each cell after it.
        long t = SystemClock.uptimeMillis();
        // Declared outside the loop so the final up event is sent where the last cell was; with no
        // cells the up event would go to 0,0.
        float x = 0, y = 0;
        for (int i = 0; i < cells.length; i++) {
            x = view.getPaddingLeft() + ((cells[i] - 1) % 3) * w + w / 2;
            y = view.getPaddingTop() + ((cells[i] - 1) / 3) * h + h / 2;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        // Gives the view time to act on the finished pattern before the caller reads its text or
        // checks whether the screen finished.
        AppHost.run(100);
    }

    @Test
    public void profileEditsAreSavedAndSeenAfterLoggingOutAndInAgain() {
        MainActivity main = loggedIn();
        Activity info = fromMeTab(main, R.id.New_message);
        assertTrue(String.valueOf(info), info instanceof MyInformationActivity);
        Activity choose = tap(info, R.id.my_sex);
        assertTrue(choose instanceof ChooseActivity);
        // The male label is read from the app's own resources, so the match below works in
        // whatever language the resources resolve to.
        String male = choose.getString(com.melmeza.base.R.string.sex_male);
        ViewGroup options = choose.findViewById(R.id.container);
        // Clicks every row of the chooser whose text equals that label; the chooser is then
        // expected to finish on its own.
        for (int i = 0; i < options.getChildCount(); i++) {
            if (male.equals(((TextView) options.getChildAt(i).findViewById(com.melmeza.R.id.text)).getText().toString())) {
                options.getChildAt(i).performClick();
            }
        }
        assertTrue(choose.isFinishing());
        // The chooser's result is handed back to the profile screen before the next row is tapped,
        // so the choice is applied there.
        AppHost.returnResult(choose, info);
        Activity phone = tap(info, R.id.home_phone);
        assertTrue(phone instanceof UpdateDetailedActivity);
        ((EditText) phone.findViewById(R.id.new_emile)).setText("010-6688123");
        phone.findViewById(R.id.update_back).performClick();
        AppHost.returnResult(phone, info);
        // Waits for the save to reach the server before the user table is read.
        AppHost.run(1500);
        Map<String, Object> saved = serverRecord("SY_ORG_USER", "USER_CODE", userCode);
        assertEquals("010-6688123", saved.get("USER_OFFICE_PHONE"));

        // The profile screen is closed so that, after logging in again, fromMeTab opens a new one
        // that has to load both values afresh.
        info.finish();
        MainActivity again = logOutAndIn(main, PASSWORD);
        info = fromMeTab(again, R.id.New_message);
        AppHost.run(1000);
        assertEquals("010-6688123", ((TextView) info.findViewById(R.id.text_home_phone)).getText().toString());
        assertEquals(male, ((TextView) info.findViewById(R.id.text_my_sex)).getText().toString());
    }

    /** Log out from the settings, then in again as the remembered user with that password. */
    private static MainActivity logOutAndIn(MainActivity main, String password) {
        // Goes through the settings screen's exit button and its confirm dialog; the login screen
        // that follows must be LoginSecondActivity, the one that remembers the user and asks only
        // for a password.
        Activity settings = fromMeTab(main, R.id.My_Setting);
        settings.findViewById(R.id.exit_btn).performClick();
        AppHost.run(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        Activity login = AppHost.next(settings, 10000);
        assertTrue(String.valueOf(login), login instanceof LoginSecondActivity);
        ((EditText) login.findViewById(R.id.password_second)).setText(password);
        Activity again = tap(login, R.id.btn_login);
        // Up to three more hops of 10 s each are followed, for when logging in passes through
        // other screens before the main screen.
        for (int i = 0; i < 3 && !(again instanceof MainActivity); i++) {
            again = AppHost.next(again, 10000);
        }
        assertTrue(String.valueOf(again), again instanceof MainActivity);
        return (MainActivity) again;
    }

    @Test
    public void passwordChangedInSecuritySettingsLogsInNextTime() {
        server.addUser("13800000006", PASSWORD, "孙七", "总部");
        Activity main = AppHost.logIn(AppHost.firstStart(), server, "13800000006", PASSWORD);
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        Activity safe = tap(fromMeTab((MainActivity) main, R.id.My_Setting), R.id.safe);
        safe.findViewById(R.id.update_password).performClick();
        // Tapping update_password shows a dialog asking for the current password before
        // ResetPsdActivity opens.
        Dialog ask = ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.edit_confrim)).setText(PASSWORD);
        ask.findViewById(R.id.confirm_edit).performClick();
        Activity reset = AppHost.next(safe, 8000);
        assertTrue(String.valueOf(reset), reset instanceof ResetPsdActivity);
        ((EditText) reset.findViewById(R.id.et_set_psd)).setText("new3pass");
        ((EditText) reset.findViewById(R.id.et_confirm_psd)).setText("new3pass");
        reset.findViewById(R.id.tv_next).performClick();
        // The new password is given 3 s to be saved; the reset screen finishing is taken as
        // success.
        AppHost.run(3000);
        assertTrue(reset.isFinishing());
        safe.finish();
        // The final check is inside logOutAndIn: logging in with the new password has to reach the
        // main screen.
        logOutAndIn((MainActivity) main, "new3pass");
    }

    @Test
    public void chosenTextSizeAppliesToTheScreensOpenedAfter() {
        MainActivity main = loggedIn();
        Activity general = tap(fromMeTab(main, R.id.My_Setting), R.id.General);
        Activity size = tap(general, R.id.textsize);
        assertTrue(size instanceof TextsizeChangeActivity);
        SeekBar bar = size.findViewById(R.id.change_size_seekbar);
        // Robolectric does not drag, so the progress is set and the listener's stop-tracking
        // callback is called by hand, as lifting a finger would.
        bar.setProgress(57);
        Shadows.shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        AppHost.run(300);
        // The screen moves 57 on to 60, so the bar only rests on certain steps.
        assertEquals(60, ((SeekBar) size.findViewById(R.id.change_size_seekbar)).getProgress());
        // A new screen opened after the choice must resolve app_size from its theme; at step 60
        // that is 20.
        Activity next = AppHost.launch(GeneralActivity.class, null);
        TypedValue value = new TypedValue();
        assertTrue(next.getTheme().resolveAttribute(R.attr.app_size, value, true));
        assertEquals(20f, TypedValue.complexToFloat(value.data), 0.01f);
    }

    @Test
    public void largestTextSizeInTheBlueThemeIsTheLargest() {
        Activity general = tap(fromMeTab(loggedIn(), R.id.My_Setting), R.id.General);
        // The blue theme is chosen first, so the size checked below belongs to that theme.
        Activity choose = tap(general, R.id.themeColor);
        ViewGroup options = choose.findViewById(R.id.container);
        for (int i = 0; i < options.getChildCount(); i++) {
            if ("蓝色".equals(((TextView) options.getChildAt(i).findViewById(com.melmeza.R.id.text)).getText().toString())) {
                options.getChildAt(i).performClick();
            }
        }
        AppHost.returnResult(choose, general);
        Activity size = tap(general, R.id.textsize);
        SeekBar bar = size.findViewById(R.id.change_size_seekbar);
        // 100 is the far end of the bar, which in the blue theme resolves app_size to 24.
        bar.setProgress(100);
        Shadows.shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        AppHost.run(300);
        TypedValue value = new TypedValue();
        assertTrue(AppHost.launch(GeneralActivity.class, null).getTheme().resolveAttribute(R.attr.app_size, value, true));
        assertEquals(24f, TypedValue.complexToFloat(value.data), 0.01f);
    }

    @Test
    public void englishChosenInGeneralSettingsSwitchesTheAppsLocale() {
        Activity general = tap(fromMeTab(loggedIn(), R.id.My_Setting), R.id.General);
        Activity choose = tap(general, R.id.language);
        assertTrue(String.valueOf(choose), choose instanceof ChooseActivity);
        ViewGroup options = choose.findViewById(R.id.container);
        for (int i = 0; i < options.getChildCount(); i++) {
            // The option is found by its visible text English and then clicked.
            if ("English".equals(((TextView) options.getChildAt(i).findViewById(com.melmeza.R.id.text)).getText().toString())) {
                options.getChildAt(i).performClick();
            }
        }
        AppHost.returnResult(choose, general);
        // The choice is kept under APP_LANGUAGE as english and applied at once to the
        // application's configuration.
        assertEquals("english", KeyValueMgr.getValue("APP_LANGUAGE"));
        assertEquals(java.util.Locale.ENGLISH, RuntimeEnvironment.getApplication().getResources().getConfiguration().locale);
        // Sets the language back to follow, so later tests do not run in English.
        com.melmeza.cochat.ThemeManager.instance().changeThemeLanguage("follow");
    }

    @Test
    public void newMessageSwitchIsSavedOnTheServerAndTheNotifierKeepsSilent() {
        MainActivity main = loggedIn();
        // del_local_data_name is the settings row that opens RemindActivity here.
        Activity remind = tap(fromMeTab(main, R.id.My_Setting), R.id.del_local_data_name);
        assertTrue(remind instanceof RemindActivity);
        AppHost.run(500);
        remind.findViewById(R.id.new_message_closeicon).performClick();
        AppHost.run(1000);
        // After the switch is turned off the user's NEW_MSG setting on the server holds 2.
        assertEquals(2L, ((Number) serverRecord("CC_ORG_USER_SETTING", "USER_CODE", userCode).get("NEW_MSG")).longValue());
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // With new messages switched off, notifying a new message must not start the vibrator.
        EMNotifier.getInstance(RuntimeEnvironment.getApplication()).notifyOnNewMsg();
        assertFalse(Shadows.shadowOf(vibrator).isVibrating());

        // Waits more than three seconds before switching new messages back on; with it on, the
        // same notify call makes the vibrator run.
        AppHost.run(3100);
        remind.findViewById(R.id.new_message_closeicon).performClick();
        AppHost.run(500);
        EMNotifier.getInstance(RuntimeEnvironment.getApplication()).notifyOnNewMsg();
        assertTrue(Shadows.shadowOf(vibrator).isVibrating());
    }

    /** With the phone on vibrate, vibration alerts switched off and on again are saved on. */
    @Test
    public void vibrationIsSwitchedOnAgainWithThePhoneOnVibrate() {
        String shaker = server.addUser("13800000008", PASSWORD, "冯九", "总部");
        MainActivity main = (MainActivity) AppHost.logIn(AppHost.firstStart(), server, "13800000008", PASSWORD);
        ((android.media.AudioManager) main.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(android.media.AudioManager.RINGER_MODE_VIBRATE);
        Activity remind = tap(fromMeTab(main, R.id.My_Setting), R.id.del_local_data_name);
        AppHost.run(500);
        remind.findViewById(R.id.vibration_closeicon).performClick();
        AppHost.run(1000);
        // Switched off, NTF_SHAKE is 2 on the server; switched on again at 729 it goes back to 1.
        assertEquals(2L, ((Number) serverRecord("CC_ORG_USER_SETTING", "USER_CODE", shaker).get("NTF_SHAKE")).longValue());
        remind.findViewById(R.id.vibration_closeicon).performClick();
        AppHost.run(1000);
        assertEquals(1L, ((Number) serverRecord("CC_ORG_USER_SETTING", "USER_CODE", shaker).get("NTF_SHAKE")).longValue());
    }

    @Test
    public void doNotDisturbPeriodIsSavedOnTheServer() {
        // A user of its own, so this user's settings record holds only what this test sends.
        String quietUser = server.addUser("13800000007", PASSWORD, "周八", "总部");
        MainActivity main = (MainActivity) AppHost.logIn(AppHost.firstStart(), server, "13800000007", PASSWORD);
        Activity remind = tap(fromMeTab(main, R.id.My_Setting), R.id.del_local_data_name);
        Activity quiet = tap(remind, R.id.message_disturb);
        assertTrue(quiet instanceof MessageActivity);
        // iv_open switches the quiet period on before its start time is chosen.
        quiet.findViewById(R.id.iv_open).performClick();
        quiet.findViewById(R.id.rl_begintime).performClick();
        // Tapping the start-time row opens another screen and also shows a time dialog; the time
        // is set in the dialog's picker.
        assertNotNull(AppHost.next(quiet, 3000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The picker is searched for in the dialog's views, since it is reached by its type here,
        // not by an id.
        TimePicker picker = find(dialog.getWindow().getDecorView(), TimePicker.class);
        picker.setCurrentHour(23);
        picker.setCurrentMinute(30);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.run(300);
        ((MessageActivity) quiet).back(null);
        AppHost.run(1500);
        Map<String, Object> saved = serverRecord("CC_ORG_USER_SETTING", "USER_CODE", quietUser);
        // MSG_NOT_ALERT is 2 with the quiet period on, and the server holds the same start time
        // the app keeps locally under R_TIME_START.
        assertEquals(2L, ((Number) saved.get("MSG_NOT_ALERT")).longValue());
        assertEquals(KeyValueMgr.getValue("R_TIME_START"), saved.get("R_TIME_START"));
        Calendar begin = Calendar.getInstance();
        // The stored start read back in the device's zone has to be the 23:30 picked in the
        // dialog.
        begin.setTime(SettingMgr.getLocalTimeBegin());
        assertEquals(23, begin.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, begin.get(Calendar.MINUTE));
    }

    /**
     * Depth-first search that checks the view itself before its children, in child order, and
     * returns the first view of the type, or null when there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void gestureLockIsCreatedAskedOnReturnAndUnlockedByThePattern() {
        MainActivity main = loggedIn();
        Activity privacy = tap(fromMeTab(main, R.id.My_Setting), R.id.intimity);
        assertTrue(privacy instanceof IntimitySettingActivity);
        Activity create = tap(privacy, R.id.Gestures_password);
        assertTrue(create instanceof CreateGestureActivity);
        LockPatternView lock = create.findViewById(R.id.gesturepwd_create_lockview);
        // Two cells are too few for a pattern, so the creation screen shows its too-short message
        // and stays open.
        draw(lock, 1, 2);
        assertEquals(create.getString(R.string.gesture_create_too_short),
                ((TextView) create.findViewById(R.id.gesturepwd_create_text)).getText().toString());
        // A valid pattern is drawn twice, the second time as confirmation, with 400 ms between the
        // two, after which the screen finishes and the gesture switch is saved as 1.
        draw(lock, 1, 2, 3, 6, 9);
        AppHost.run(400);
        draw(lock, 1, 2, 3, 6, 9);
        assertTrue(create.isFinishing());
        assertEquals("1", KeyValueMgr.getValue(KeyValueMgr.switch_shoushi_mima));

        // Pausing and resuming the privacy screen, as when leaving the app and coming back, is
        // what makes the unlock screen ask for the pattern.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(privacy);
        AppHost.run(500);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(privacy);
        Activity unlock = AppHost.next(privacy, 5000);
        assertTrue(String.valueOf(unlock), unlock instanceof UnlockGestureActivity);
        LockPatternView unlockView = unlock.findViewById(R.id.gesturepwd_unlock_lockview);
        // A wrong pattern keeps the unlock screen open and puts a message containing 4 in its
        // header.
        draw(unlockView, 7, 8, 9, 6);
        String head = ((TextView) unlock.findViewById(R.id.gesturepwd_unlock_text)).getText().toString();
        assertTrue(head, head.contains("4"));
        assertFalse(unlock.isFinishing());
        // Over two seconds pass after the wrong try before the right pattern is drawn and unlocks,
        // finishing the screen.
        AppHost.run(2100);
        draw(unlockView, 1, 2, 3, 6, 9);
        assertTrue(unlock.isFinishing());
    }

    @Test
    public void friendVerificationSwitchIsSavedOnTheServer() {
        MainActivity main = loggedIn();
        Activity privacy = tap(fromMeTab(main, R.id.My_Setting), R.id.intimity);
        AppHost.run(1000);
        // The switch's state is read from its icon first, so the test holds whichever state the
        // server starts with: on goes to 2, off goes to 1.
        boolean wasOn = privacy.findViewById(R.id.need_invity_openicon).getVisibility() == View.VISIBLE;
        privacy.findViewById(R.id.need_invity).performClick();
        AppHost.run(1500);
        String sent = wasOn ? "2" : "1";
        // The new value has to be both on the server and in the app's local key store.
        assertEquals(sent, String.valueOf(serverRecord("CC_ORG_USER_SETTING", "USER_CODE", userCode).get("FRIEND_NOT_VALIDATE")));
        assertEquals(sent, KeyValueMgr.getValue("FRIEND_NOT_VALIDATE"));
    }

    @Test
    public void gestureIsResetByTheOldPatternThenClosedByTheNewOne() {
        Activity privacy = tap(fromMeTab(loggedIn(), R.id.My_Setting), R.id.intimity);
        Activity create = tap(privacy, R.id.Gestures_password);
        // The for update runs AppHost.run(400) after each draw, giving the same
        // create-then-confirm gap as in the gesture-lock test.
        for (int i = 0; i < 2; i++, AppHost.run(400)) {
            draw((LockPatternView) create.findViewById(R.id.gesturepwd_create_lockview), 1, 2, 3, 6, 9);
        }
        // The stored pattern value is kept so the test can later check that resetting replaced it.
        String old = KeyValueMgr.getValue(KeyValueMgr.shoushi_mima);
        // reset_ges first asks for the current pattern; drawing the old one opens the creation
        // screen for a new pattern.
        Activity unlock = tap(privacy, R.id.reset_ges);
        draw((LockPatternView) unlock.findViewById(R.id.gesturepwd_unlock_lockview), 1, 2, 3, 6, 9);
        Activity again = AppHost.next(unlock, 5000);
        assertTrue(String.valueOf(again), again instanceof CreateGestureActivity);
        for (int i = 0; i < 2; i++, AppHost.run(400)) {
            draw((LockPatternView) again.findViewById(R.id.gesturepwd_create_lockview), 7, 8, 9, 6, 3);
        }
        assertTrue(again.isFinishing());
        assertFalse(old.equals(KeyValueMgr.getValue(KeyValueMgr.shoushi_mima)));

        // With the gesture on, tapping the gesture row opens the unlock screen, and drawing the
        // new pattern there switches the gesture off.
        Activity close = tap(privacy, R.id.Gestures_password);
        assertTrue(String.valueOf(close), close instanceof UnlockGestureActivity);
        draw((LockPatternView) close.findViewById(R.id.gesturepwd_unlock_lockview), 7, 8, 9, 6, 3);
        assertTrue(close.isFinishing());
        assertEquals(IntimitySettingActivity.switch_no, KeyValueMgr.getValue(KeyValueMgr.switch_shoushi_mima));
    }

    @Test
    public void withTheGestureOnTheNextStartAsksForItBeforeTheMainScreen() {
        MainActivity main = loggedIn();
        Activity create = tap(tap(fromMeTab(main, R.id.My_Setting), R.id.intimity), R.id.Gestures_password);
        for (int i = 0; i < 2; i++, AppHost.run(400)) {
            draw((LockPatternView) create.findViewById(R.id.gesturepwd_create_lockview), 1, 5, 9, 8);
        }
        // The main screen is closed and the splash screen launched as on a new start; with the
        // gesture on, the splash must open the unlock screen before the main screen.
        main.finish();
        AppHost.run(200);
        Activity unlock = AppHost.next(AppHost.launch(com.melmeza.cochat.setting.activity.SplashActivity.class, null), 8000);
        assertTrue(String.valueOf(unlock), unlock instanceof UnlockGestureActivity);
        draw((LockPatternView) unlock.findViewById(R.id.gesturepwd_unlock_lockview), 1, 5, 9, 8);
        Activity next = AppHost.next(unlock, 5000);
        assertTrue(String.valueOf(next), next instanceof MainActivity);
    }

    @Test
    public void errorFromTheServerOn402ReturnsToLoginWithTheReason() {
        MainActivity main = loggedIn();
        AppHost.run(1500);
        // A system error event with code 402 and a device name, sent to the logged-in user, must
        // take the app back to a login screen.
        server.pushEvent(userCode, "system", map("type", "error", "code", 402, "message", "", "deviceName", "办公室电脑"));
        Activity login = AppHost.next(main, 8000);
        assertTrue(String.valueOf(login), login instanceof LoginBaseActivity);
        AppHost.run(300);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // The dialog text is the app's remote-logout prompt formatted with the device name sent in
        // the event.
        assertEquals(login.getString(R.string.remote_logout_prompt_device_name, "办公室电脑"),
                String.valueOf(Shadows.shadowOf(dialog).getMessage()));
    }

    @Test
    public void versionEventRaisesTheFlagAndTheCheckOffersTheServersVersion() {
        // The package is just these bytes; the check at 901 only compares the downloaded file's
        // length with theirs.
        byte[] apk = "PK new package 2.2.0".getBytes();
        server.addRecord("CC_APP_PACKAGE", "ID", map("PKG_TYPE", "Android", "PKG_VERSION", "2.2.0", "PKG_SIZE", "30M",
                "PUB_TIME", "2026-12-01", "PKG_DESC", "新的版本", "PKG_URL", server.publishFile("cochat.apk", apk)));
        MainActivity main = loggedIn();
        AppHost.run(1500);
        // Announcing the server's version to the user raises the version red flag, which shows as
        // the badge on the Me tab.
        server.pushEvent(userCode, "version", map("android", "2.2.0"));
        AppHost.run(1500);
        assertTrue(RedFlagEventMgr.instance().find(RedFlagEventMgr.VERSION_CODE).hasRedFlag());
        main.findViewById(R.id.btn_setting).performClick();
        AppHost.run(300);
        assertEquals(View.VISIBLE, main.findViewById(R.id.unread_msg_number_ver).getVisibility());
        Activity version = fromMeTab(main, R.id.Version_Upgrade);
        assertTrue(String.valueOf(version), version instanceof AppVersionActivity);
        AppHost.run(1500);
        String shown = ((TextView) version.findViewById(R.id.bumen_me_first)).getText().toString();
        assertTrue(shown, shown.contains("2.2.0"));
        // The button reads install, as the screen offers the listed version.
        assertEquals(version.getString(R.string.install), ((TextView) version.findViewById(R.id.Upgrade)).getText().toString());
        version.findViewById(R.id.Upgrade).performClick();
        Intent install = null;
        // Polls up to 40 times every 250 ms, so about 10 s, for the activity started to install
        // the downloaded package.
        for (int i = 0; i < 40 && install == null; i++) {
            AppHost.run(250);
            install = Shadows.shadowOf(version).getNextStartedActivity();
        }
        assertNotNull("no install offered", install);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.length, new java.io.File(StorageHelper.getInstance().getFilePath(), "cochat.apk").length());
        // Once the install is offered the version flag is gone altogether, so find returns null.
        assertNull(RedFlagEventMgr.instance().find(RedFlagEventMgr.VERSION_CODE));
    }

    /** The versions the server lists are shown newest first by their numbers: 1.10.0 before 1.9.0. */
    @Test
    public void versionsAreListedNewestFirstByTheirNumbers() {
        for (String v : new String[]{"1.9.0", "1.10.0"}) {
            // Both packages have no download URL; only the order in which the versions are shown
            // is checked.
            server.addRecord("CC_APP_PACKAGE", "ID", map("PKG_TYPE", "Android", "PKG_VERSION", v, "PKG_SIZE", "20M",
                    "PUB_TIME", "2026-11-01", "PKG_DESC", "版本" + v));
        }
        MainActivity main = loggedIn();
        main.findViewById(R.id.btn_setting).performClick();
        AppHost.run(300);
        // The Me tab is left for the address list, and fromMeTab below switches back to it before
        // the version row is tapped.
        main.findViewById(R.id.btn_address_list).performClick();
        AppHost.run(300);
        Activity version = fromMeTab(main, R.id.Version_Upgrade);
        AppHost.run(1500);
        String shown = "";
        for (int id : new int[]{R.id.bumen_me_first, R.id.history_one, R.id.history_two}) {
            // The three version fields are joined with a bar, so "1.10.0|1.9.0|…" passes because
            // the index of 1.10.0 is lower.
            shown += ((TextView) version.findViewById(id)).getText() + "|";
        }
        // The contains check guards 1.10.0; if 1.9.0 were missing its index would be -1 and the
        // comparison would fail.
        assertTrue(shown, shown.contains("1.10.0") && shown.indexOf("1.10.0") < shown.indexOf("1.9.0"));
    }

    @Test
    public void debugServerSwitchConnectsToTheAddressEntered() {
        MainActivity main = loggedIn();
        Activity settings = fromMeTab(main, R.id.My_Setting);
        // A long click on the settings title shows the debug section with the change-address and
        // upload rows.
        settings.findViewById(com.melmeza.R.id.title).performLongClick();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.debug).getVisibility());
        Activity change = tap(settings, R.id.change_ip);
        assertTrue(change instanceof ChangeIPActivity);
        // The running connection is dropped first, so being connected afterwards can only come
        // from the address entered here.
        LongConnection.getInstance().disconnect();
        AppHost.run(500);
        ((EditText) change.findViewById(R.id.ip_address)).setText(server.socketUrl());
        ((ChangeIPActivity) change).change(null);
        assertEquals("连接成功", ShadowToast.getTextOfLatestToast());
        AppHost.run(2000);
        assertTrue(LongConnection.getInstance().isConnected());
        // The address entered becomes the app's socket server.
        assertEquals(server.socketUrl(), ServiceContext.getSocketServer());
    }

    @Test
    public void settingsRowsOpenTheirScreensAndTheHiddenRowUploadsTheDatabase() {
        Activity settings = fromMeTab(loggedIn(), R.id.My_Setting);
        // Each row must open its own screen; tap keeps the settings screen as the one clicked
        // next.
        assertTrue(tap(settings, R.id.tv_functions) instanceof com.melmeza.cochat.app.activity.AppForServActivity);
        assertTrue(tap(settings, R.id.chat_setting) instanceof com.melmeza.cochat.user.activity.ChatBackgroundActivity);
        assertTrue(tap(settings, R.id.mail_setting) instanceof com.melmeza.cochat.mail.activity.MailSettingActivity);
        // The long click shows the hidden upload row; its upload is filed with category
        // ANDROID_UPLOAD, which dbUploads does not count.
        settings.findViewById(com.melmeza.R.id.title).performLongClick();
        settings.findViewById(R.id.upload_files).performClick();
        AppHost.run(2000);
        assertEquals("上传成功！", ShadowToast.getTextOfLatestToast());
        assertNotNull(server.records("SY_COMM_FILE").toString(), serverRecord("SY_COMM_FILE", "FILE_CAT", "ANDROID_UPLOAD"));
    }

    @Test
    public void alertModeChoiceIsSavedOnTheServer() {
        loggedIn();
        // Launched directly after logging in; open_two picks the night option, which shows its
        // tick, hides the all-day one and saves MSG_NOT_ALERT as 2.
        Activity mode = AppHost.launch(MessagesRemindSettingActivity.class, null);
        mode.findViewById(R.id.open_two).performClick();
        AppHost.run(1000);
        assertEquals(View.VISIBLE, mode.findViewById(R.id.remind_night_choose).getVisibility());
        assertEquals(View.INVISIBLE, mode.findViewById(R.id.remind_all_choose).getVisibility());
        assertEquals(2L, ((Number) serverRecord("CC_ORG_USER_SETTING", "USER_CODE", userCode).get("MSG_NOT_ALERT")).longValue());
    }

    @Test
    public void chosenErrorLogIsUploadedForDiagnosis() {
        loggedIn();
        // The marker text lets the uploaded log be found in what the server received.
        WriteErrorLogUtil.writeErrorLog("联系人加载失败 diagnose-me");
        AppHost.run(1000);
        Activity diagnose = AppHost.launch(DiagnoseActivity.class, null);
        ListView files = diagnose.findViewById(R.id.log_file_list);
        // Robolectric only creates a list's rows when asked, so the rows are populated before the
        // first one's checkbox is ticked.
        Shadows.shadowOf(files).populateItems();
        ((CheckBox) files.getChildAt(0).findViewById(R.id.checkBox)).setChecked(true);
        diagnose.findViewById(R.id.button_uploadlog).performClick();
        AppHost.run(2000);
        assertEquals(diagnose.getString(com.melmeza.base.R.string.Log_uploaded_successfully), ShadowToast.getTextOfLatestToast());
        // Only the first record of the mobile log table is read; its stack text has to hold the
        // marker.
        String uploaded = String.valueOf(server.records("CC_MOBILE_LOG").get(0).get("STK"));
        assertTrue(uploaded, uploaded.contains("diagnose-me"));
    }

    /** Quiet hours are kept as GMT "HH:mm" and read back in the device's zone. */
    @Test
    public void doNotDisturbTimesAreKeptInGmt() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        try {
            // Asia/Shanghai is eight hours ahead of GMT, so 22:15 there is kept as 14:15, and
            // 14:15 GMT read back in that zone is 22:15 again.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
            Calendar local = Calendar.getInstance();
            local.set(Calendar.HOUR_OF_DAY, 22);
            local.set(Calendar.MINUTE, 15);
            assertEquals("14:15", SettingMgr.getGMT(local.getTime()));
            Date gmt = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm z").parse("2026-12-14 14:15 GMT");
            Calendar back = Calendar.getInstance();
            back.setTime(SettingMgr.getLocalTime("Asia/Shanghai", gmt));
            assertEquals(22, back.get(Calendar.HOUR_OF_DAY));
            assertEquals(15, back.get(Calendar.MINUTE));
        } finally {
            // The default zone is put back in finally, so tests that follow see the zone they
            // started with even when an assertion above fails.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void serverRequestUploadsTheZippedDatabaseOverWifi() {
        loggedIn();
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active WiFi network is set before the request, since this test expects the upload to
        // go ahead at once.
        Shadows.shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        AppHost.run(1000);
        List<Map<String, Object>> before = dbUploads();
        server.pushEvent(userCode, "UPLOAD_DB", map("REASON", "diagnosis"));
        // after starts as the same list as before, so the loop keeps polling, up to 40 times every
        // 250 ms, until a new upload appears.
        List<Map<String, Object>> after = before;
        for (int i = 0; i < 40 && after.size() == before.size(); i++) {
            AppHost.run(250);
            after = dbUploads();
        }
        // Exactly one more database upload, and the newest one is filed under CC_CLIENT_LOG_DB.
        assertEquals(server.records("SY_COMM_FILE").toString(), before.size() + 1, after.size());
        assertEquals("CC_CLIENT_LOG_DB", after.get(after.size() - 1).get("SERV_ID"));
    }

    @Test
    public void serverRequestUploadsTodaysZippedLogsOverWifi() throws Exception {
        loggedIn();
        // The file is named after today's date with a _1.log suffix, as today's log the request is
        // asked to upload.
        java.io.FileWriter log = new java.io.FileWriter(new java.io.File(StorageHelper.getInstance().getLogsPath(),
                com.melmeza.base.utils.DateUtils.getToday() + "_1.log"));
        log.write("[E][Contacts] load failed\n");
        log.close();
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        AppHost.run(1000);
        server.pushEvent(userCode, "UPLOAD_LOG", map("REASON", "diagnosis"));
        Map<String, Object> zip = null;
        for (int i = 0; i < 40 && zip == null; i++) {
            AppHost.run(250);
            zip = serverRecord("SY_COMM_FILE", "FILE_CAT", "LOG_FILE_ANDROID");
        }
        assertNotNull(server.records("SY_COMM_FILE").toString(), zip);
        assertEquals("CC_CLIENT_LOG_DB", zip.get("SERV_ID"));
        // After the upload the app keeps UPLOAD_BEAN with its log flag set to 1.
        assertTrue(KeyValueMgr.getValue("UPLOAD_BEAN").contains("\"UPLOAD_LOGS_FLAG\":1"));
    }

    @Test
    public void databaseAskedForOffWifiIsUploadedOnTheNextScreenOverWifi() {
        MainActivity main = loggedIn();
        AppHost.run(1000);
        int before = dbUploads().size();
        // No WiFi network is set before this request, and after 2 s no database has been uploaded.
        server.pushEvent(userCode, "UPLOAD_DB", map("REASON", "later"));
        AppHost.run(2000);
        assertEquals(before, dbUploads().size());
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // With WiFi now set, opening the settings screen is what the test expects to send the
        // waiting upload.
        fromMeTab(main, R.id.My_Setting);
        for (int i = 0; i < 40 && dbUploads().size() == before; i++) {
            AppHost.run(250);
        }
        assertEquals(server.records("SY_COMM_FILE").toString(), before + 1, dbUploads().size());
    }

    @Test
    public void boundPhoneIsChangedByTheCodeTextedToTheNewNumber() {
        // A user of its own, so the change of mobile number does not affect USER's login.
        String mover = server.addUser("13800000005", PASSWORD, "赵六", "总部");
        Activity main = AppHost.logIn(AppHost.firstStart(), server, "13800000005", PASSWORD);
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        Activity change = AppHost.launch(ChangePhoneNumberActivity.class, null);
        ((EditText) change.findViewById(R.id.et_write_phone_number)).setText("13900000009");
        change.findViewById(R.id.tv_next).performClick();
        AppHost.run(200);
        // Confirms the new number in the dialog, which opens the screen for the texted code.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        Activity code = AppHost.next(change, 8000);
        assertTrue(String.valueOf(code), code instanceof SafeCodeActivity);
        ((EditText) code.findViewById(R.id.et_password)).setText(server.smsCode("13900000009"));
        code.findViewById(R.id.btn_next_step).performClick();
        AppHost.run(1500);
        assertEquals(code.getString(com.melmeza.base.R.string.task_modify_success), ShadowToast.getTextOfLatestToast());
        // Success shows the task-modified toast, and the server's user record holds the new mobile
        // number.
        assertEquals("13900000009", serverRecord("SY_ORG_USER", "USER_CODE", mover).get("USER_MOBILE"));
    }

    @Test
    public void loginLogShowsThisLoginFromTheServer() {
        MainActivity main = loggedIn();
        Activity safe = tap(fromMeTab(main, R.id.My_Setting), R.id.safe);
        Activity log = tap(safe, R.id.login_log);
        AppHost.run(1500);
        ListView list = log.findViewById(R.id.login_log_list);
        // The list's rows are created before the first row's shown texts are collected.
        Shadows.shadowOf(list).populateItems();
        List<String> texts = new ArrayList<String>();
        AppHost.visibleTexts(list.getChildAt(0), texts);
        assertTrue(texts.toString(), texts.contains(log.getString(com.melmeza.base.R.string.login_success)));
        // The first row records this login as successful and names the device's Android release.
        assertTrue(texts.toString(), texts.contains("Android" + android.os.Build.VERSION.RELEASE));
    }

    @Test
    public void commonDeviceIsRemovedFromTheServer() {
        // A user of its own, so the only device bound to it is the one this test logs in with,
        // hence exactly one row.
        String owner = server.addUser("13800000009", PASSWORD, "郑十", "总部");
        MainActivity main = (MainActivity) AppHost.logIn(AppHost.firstStart(), server, "13800000009", PASSWORD);
        Activity devices = tap(tap(fromMeTab(main, R.id.My_Setting), R.id.safe), R.id.common_equipment);
        AppHost.run(1500);
        ListView list = devices.findViewById(R.id.common_device_list);
        assertEquals(1, list.getAdapter().getCount());
        // right_text first enters the list's edit mode; the list is looked up again before row 0
        // is picked, and right_text then deletes with a confirm.
        devices.findViewById(R.id.right_text).performClick();
        AppHost.run(1500);
        list = devices.findViewById(R.id.common_device_list);
        list.performItemClick(null, 0, 0);
        devices.findViewById(R.id.right_text).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        AppHost.run(2000);
        // The binding is gone from the server and the list is empty.
        assertNull(serverRecord("CC_DEVICE_USER_BIND", "USER_CODE", owner));
        assertEquals(0, ((ListView) devices.findViewById(R.id.common_device_list)).getAdapter().getCount());
    }

    /** The messages tab's top-right menu opened and its item with this text tapped; the screen it opens. */
    private static Activity fromMessagesMenu(MainActivity main, String text) {
        main.findViewById(R.id.btn_conversation).performClick();
        AppHost.run(300);
        main.findViewById(R.id.right_image).performClick();
        List<TextView> texts = new ArrayList<>();
        // Every TextView in the latest popup is collected; the last one whose text equals text is
        // used.
        collect(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), texts);
        View item = null;
        for (TextView t : texts) {
            item = text.contentEquals(t.getText()) ? t : item;
        }
        // The click handler sits on a container rather than on the text, so the walk climbs
        // parents until one has a listener; if no text matched, item is null and the walk throws.
        while (!item.hasOnClickListeners()) {
            item = (View) item.getParent();
        }
        item.performClick();
        return AppHost.next(main, 5000);
    }

    /**
     * Depth-first, adding each TextView and then looking into its children when it is also a
     * group.
     */
    private static void collect(View view, List<TextView> texts) {
        if (view instanceof TextView) {
            texts.add((TextView) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    @Test
    public void messagesTabMenuStartsAChatPickAndANewWorkCircle() {
        MainActivity main = loggedIn();
        // The menu item with the gou_tong text must open the user selector, and 新建工作圈 must open
        // the task creation screen.
        Activity pick = fromMessagesMenu(main, main.getString(com.melmeza.base.R.string.gou_tong));
        assertTrue(String.valueOf(pick), pick instanceof com.melmeza.cochat.ui.activity.UserSelectorActivity);
        pick.finish();
        AppHost.run(300);
        Activity circle = fromMessagesMenu(main, "新建工作圈");
        assertTrue(String.valueOf(circle), circle instanceof com.melmeza.cochat.jobtask.activity.CreateTaskActivityActivity);
    }

    /** 发起沟通 with myself picked first and then one colleague: the chat that opens is the colleague's. */
    @Test
    public void chatStartedWithMyselfAndAColleagueOpensTheColleaguesChat() {
        String colleague = server.addUser("13800000002", PASSWORD, "钱二", "总部");
        MainActivity main = loggedIn();
        Activity pick = fromMessagesMenu(main, main.getString(com.melmeza.base.R.string.gou_tong));
        // Shows the current organisation's people so both rows can be found by name.
        pick.findViewById(R.id.icbc_current_org).performClick();
        // The user picks themself first and then the colleague before going back.
        tapRow(pick, "王五");
        tapRow(pick, "钱二");
        pick.findViewById(R.id.selecttor_back).performClick();
        AppHost.returnResult(pick, main);
        Activity chat = AppHost.next(main, 5000);
        assertTrue(String.valueOf(chat), chat instanceof com.melmeza.cochat.ui.activity.ChatActivity);
        // The opened chat is addressed to the colleague, whose chat id is u__ followed by their
        // user code.
        assertEquals("u__" + colleague, ((com.melmeza.cochat.ui.activity.ChatActivity) chat).getToChatObjId());
    }

    /** Waits for a shown list's row with this name and taps it, as a person would. */
    private static void tapRow(Activity screen, String name) {
        // Polls up to 40 times every 200 ms, about 8 s, because lists fill after loading; each
        // pass rescans every shown list.
        for (int t = 0; t < 40; t++) {
            AppHost.run(200);
            List<ListView> lists = new ArrayList<>();
            lists(screen.getWindow().getDecorView(), lists);
            for (ListView list : lists) {
                for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                    Object row = list.getAdapter().getItem(i);
                    // Only Bean rows are matched, by their NAME value; the first match in the
                    // first list found is clicked.
                    if (row instanceof com.melmeza.base.bean.Bean && name.equals(((com.melmeza.base.bean.Bean) row).getStr("NAME"))) {
                        // The clicked view is made with the adapter's getView, so the row's
                        // listener gets a real view as with a person's tap.
                        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                        AppHost.run(300);
                        return;
                    }
                }
            }
        }
        // Fails naming the row when nothing matched within the time.
        throw new AssertionError("no row " + name);
    }

    private static void lists(View view, List<ListView> lists) {
        // Only shown ListViews are added; the walk still enters hidden groups, but anything inside
        // them is not shown either.
        if (view instanceof ListView && view.isShown()) {
            lists.add((ListView) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            lists(((ViewGroup) view).getChildAt(i), lists);
        }
    }

    /** A key other than back (volume down) on the self-service page leaves the page open. */
    @Test
    public void selfServicePageStaysOpenOnTheVolumeKey() {
        Activity zizhu = fromMeTab(loggedIn(), R.id.My_zizhu);
        assertTrue(String.valueOf(zizhu), zizhu instanceof com.melmeza.cochat.ui.activity.ZiZhuActivity);
        // Both the down and the up event of the key are sent, as a real key press sends them.
        zizhu.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_VOLUME_DOWN));
        zizhu.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_VOLUME_DOWN));
        AppHost.run(300);
        assertFalse(zizhu.isFinishing());
    }

    @Test
    public void guideOpensFromTheMeTab() {
        Activity guide = fromMeTab(loggedIn(), R.id.fgt_my_ll_help);
        assertTrue(String.valueOf(guide), guide instanceof HelpActivity);
        assertEquals("操作指南", ((TextView) guide.findViewById(com.melmeza.R.id.title)).getText().toString());
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheIntroduction() {
        Activity about = tap(fromMeTab(loggedIn(), R.id.My_Setting), R.id.about_zhongxin);
        String version = ((TextView) about.findViewById(R.id.about_version)).getText().toString();
        // The version text ends with a tab followed by 2.1.2.
        assertTrue(version, version.endsWith("\t2.1.2"));
        assertTrue(tap(about, R.id.fuction_introduce) instanceof AndyViewPagerActivity);
    }

    @Test
    public void storageUsedCountsTheAppsFilesAndOpensTheCleanup() throws Exception {
        MainActivity main = loggedIn();
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // A 3 MiB file in the app's file folder, so the app's share counts at least 3 MB.
        java.io.FileOutputStream out = new java.io.FileOutputStream(new java.io.File(StorageHelper.getInstance().getFilePath(), "big.bin"));
        out.write(new byte[3 * 1024 * 1024]);
        out.close();
        // Registers 1,000,000 blocks with 500,000 free and available; at Robolectric's 4096-byte
        // block that is 2,048,000,000 bytes available, 1.907 GiB, shown as 1.91GB.
        ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
        Activity used = tap(tap(fromMeTab(main, R.id.My_Setting), R.id.General), R.id.clear_general);
        assertTrue(String.valueOf(used), used instanceof GeneralClearActivity);
        String size = ((TextView) used.findViewById(R.id.zhongxin_size)).getText().toString();
        assertTrue(size, size.endsWith("MB") && Float.parseFloat(size.replace("MB", "")) >= 3);
        assertEquals("1.91GB", ((TextView) used.findViewById(R.id.abailable_size)).getText().toString());
        String hint = ((TextView) used.findViewById(R.id.clear_hint)).getText().toString();
        // The app's share is so small beside the storage that the hint says under 1%.
        assertTrue(hint, hint.contains("不到1%"));
        assertTrue(tap(used, R.id.clear_btn) instanceof ClearListActivity);
    }

    @Test
    public void blacklistedContactIsRemovedFromTheServer() {
        // The blacklisted contact is put on the server before login, so the blacklist screen loads
        // it from there.
        server.addRecord("CC_CT_CONTACT_BLACKLIST", "PAIR_ID", map("PAIR_ID", userCode + "_black-1", "S_USER", userCode,
                "CONTACT_ID", "black-1", "CONTACT_NAME", "钱九"));
        MainActivity main = loggedIn();
        Activity black = tap(tap(fromMeTab(main, R.id.My_Setting), R.id.intimity), R.id.rl_black_numer);
        assertTrue(String.valueOf(black), black instanceof UserBlackActivity);
        AppHost.run(1500);
        ListView list = black.findViewById(R.id.list);
        Shadows.shadowOf(list).populateItems();
        List<String> texts = new ArrayList<String>();
        AppHost.visibleTexts(list, texts);
        assertTrue(texts.toString(), texts.contains("钱九"));
        // The row's long-click listener is called directly; the dialog it shows offers the
        // full-delete text, which is tapped.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        assertTrue(AppHost.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                black.getString(com.melmeza.base.R.string.chedidelete2)));
        AppHost.run(2000);
        assertNull(serverRecord("CC_CT_CONTACT_BLACKLIST", "CONTACT_ID", "black-1"));
        // The list's rows are created again so the removed contact's absence can be checked in its
        // shown texts.
        Shadows.shadowOf(list).populateItems();
        texts.clear();
        AppHost.visibleTexts(list, texts);
        assertFalse(texts.toString(), texts.contains("钱九"));
    }

    @Test
    public void accountProtectionSwitchedOnIsSavedOnTheServer() {
        // a user of its own: with protection on, the next login from a new device asks for SMS verification
        String guarded = server.addUser("13800000004", PASSWORD, "吴一", "总部");
        MainActivity main = (MainActivity) AppHost.logIn(AppHost.firstStart(), server, "13800000004", PASSWORD);
        Activity protect = tap(tap(fromMeTab(main, R.id.My_Setting), R.id.safe), R.id.count_protect);
        assertTrue(String.valueOf(protect), protect instanceof CountProtectActivity);
        protect.findViewById(R.id.rl_count_protect).performClick();
        AppHost.run(1500);
        // Switched on, ACCOUNT_STATE is 1 on the server, the open icon shows, and safe_state is
        // kept locally as true.
        assertEquals("1", String.valueOf(serverRecord("CC_APP_USER_ACCOUNT", "S_USER", guarded).get("ACCOUNT_STATE")));
        assertEquals(View.VISIBLE, protect.findViewById(R.id.iv_open_protect).getVisibility());
        assertEquals("true", KeyValueMgr.getValue("safe_state"));
    }

    @Test
    public void cachedFilesChosenAllAreDeleted() {
        MainActivity main = loggedIn();
        FileCacheDao files = new FileCacheDao();
        // Two cached files of one message in MESSAGE and one in CC_NEWS, 2048 + 1024 + 1024 = 4096
        // bytes in all.
        files.save(new com.melmeza.base.bean.Bean().set("ID", "f1").set("SERV_ID", "MESSAGE").set("DATA_ID", "m1").set("FILE_SIZE", 2048));
        files.save(new com.melmeza.base.bean.Bean().set("ID", "f2").set("SERV_ID", "MESSAGE").set("DATA_ID", "m1").set("FILE_SIZE", 1024));
        files.save(new com.melmeza.base.bean.Bean().set("ID", "f3").set("SERV_ID", "CC_NEWS").set("FILE_SIZE", 1024));
        Activity clear = tap(tap(tap(fromMeTab(main, R.id.My_Setting), R.id.General), R.id.clear_general), R.id.clear_btn);
        ListView list = clear.findViewById(R.id.clear_list);
        // The three files show as two rows in the cleanup list.
        assertEquals(2, list.getAdapter().getCount());
        clear.findViewById(R.id.checkBox_layout).performClick();
        // Choosing all frees the whole 4096 bytes, shown as 4.00KB, so both rows cover all three
        // files.
        assertEquals("可释放空间:4.00KB", ((TextView) clear.findViewById(R.id.del_count)).getText().toString());
        clear.findViewById(R.id.del_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        AppHost.run(500);
        // After the confirm no cached file row is left in the database and the list is empty.
        assertEquals(0, files.finds(new com.melmeza.base.bean.SqlBean()).size());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void commonOpinionAddedIsChosenIntoTheOpinion() {
        loggedIn();
        // AdviceActivity needs a parameter bean with a placeholder and a custom opinion list, here
        // empty.
        Intent start = new Intent().putExtra("parambean", new com.melmeza.base.bean.Bean().set("placeholder", "意见")
                .set("customMindList", new ArrayList<Object>()));
        Activity advice = AppHost.launch(AdviceActivity.class, start);
        Activity common = tap(advice, R.id.yijianlieb);
        assertTrue(String.valueOf(common), common instanceof CommonActivity);
        Activity add = tap(common, R.id.rl_add_yijian);
        ((EditText) add.findViewById(R.id.et_common)).setText("同意办理");
        add.findViewById(R.id.right_text).performClick();
        assertTrue(add.isFinishing());
        // The common list screen is resumed by hand after the add screen finishes, which is when
        // it shows the new opinion.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(common);
        ((ListView) common.findViewById(R.id.changyong_list)).performItemClick(null, 0, 0);
        assertTrue(common.isFinishing());
        AppHost.returnResult(common, advice);
        assertEquals("同意办理", ((EditText) advice.findViewById(R.id.feed_edit)).getText().toString());
    }

    /** The text of the QR code that an ImageView shows, read back from its bitmap. */
    private static String qrText(Activity screen, int image) {
        // Reads the QR code shown by the view with this id.
        return qrText(screen, screen.findViewById(image));
    }

    private static String qrText(Activity screen, View image) {
        // The image must hold a BitmapDrawable; any other drawable throws on the cast.
        android.graphics.Bitmap shown = ((android.graphics.drawable.BitmapDrawable)
                ((android.widget.ImageView) image).getDrawable()).getBitmap();
        // Decodes only QR codes from the bitmap with the scan kit's decoder, and exactly one code
        // must be found.
        com.huawei.hms.ml.scan.HmsScan[] codes = com.huawei.hms.hmsscankit.ScanUtil.decodeWithBitmap(screen, shown,
                new com.huawei.hms.ml.scan.HmsScanAnalyzerOptions.Creator().setHmsScanTypes(com.huawei.hms.ml.scan.HmsScan.QRCODE_SCAN_TYPE).create());
        assertEquals(1, codes.length);
        return codes[0].originalValue;
    }

    @Test
    public void meTabCardShowsMyQrCodeAndItsRowsOpenCalendarAndSelfService() {
        MainActivity main = loggedIn();
        main.findViewById(R.id.btn_setting).performClick();
        AppHost.run(300);
        // Shows the large card dialog with the user's name and QR code; clicking the card's layout
        // closes it.
        main.findViewById(R.id.showBigErweima).performClick();
        Dialog card = ShadowDialog.getLatestDialog();
        assertEquals("王五", ((TextView) card.findViewById(R.id.my_name_erweima)).getText().toString());
        // The code reads back as a user_detail link carrying the user's code and name.
        assertEquals("location://user_detail?USER_CODE=" + userCode + "&USER_NAME=王五", qrText(main, card.findViewById(R.id.da_erweima)));
        card.findViewById(R.id.erweima_layout).performClick();
        assertFalse(card.isShowing());
        // The Me tab's favourites row opens the calendar, which is closed before the self-service
        // row is tried.
        Activity calendar = fromMeTab(main, R.id.favorites_layout);
        assertTrue(String.valueOf(calendar), calendar instanceof com.melmeza.cochat.calendar.activity.CalendarIndexActivity);
        calendar.finish();
        Activity zizhu = fromMeTab(main, R.id.My_zizhu);
        assertTrue(String.valueOf(zizhu), zizhu instanceof com.melmeza.cochat.ui.activity.ZiZhuActivity);
    }

    @Test
    public void myQrCodeReadsBackAsMyOwnCardLink() {
        Activity show = tap(fromMeTab(loggedIn(), R.id.New_message), R.id.myself_erweima);
        AppHost.run(500);
        assertEquals("location://user_detail?USER_CODE=" + userCode + "&USER_NAME=王五", qrText(show, R.id.da_erweima));
    }

    @Test
    public void invoiceQrCodeReadsBackAsTheInvoiceTitleAndEnlarges() {
        Activity invoice = tap(fromMeTab(loggedIn(), R.id.New_message), R.id.rl_invoice);
        assertEquals("https://invoice.example/unit", qrText(invoice, R.id.iv_invoice));
        // Tapping the invoice QR opens a screen with a larger code, which still reads back as an
        // https address.
        assertTrue(qrText(tap(invoice, R.id.iv_invoice), R.id.iv_big_invoice).startsWith("https://"));
    }

    /** Opened directly: the feed opens it only for a text measured at ten lines or more, and Robolectric measures none. */
    @Test
    public void postsFullTextIsShownAndCopiedFromItsMenu() {
        loggedIn();
        String text = "今天的工地照片，一共十二张，明天继续。";
        Activity detail = AppHost.launch(com.melmeza.cochat.ui.activity.TextDetailActivity.class, new Intent().putExtra("text", text));
        TextView shown = detail.findViewById(R.id.tv_text);
        assertEquals(text, shown.getText().toString());
        // A long click shows a menu; tapping its copy entry must put the whole text on the
        // clipboard.
        shown.performLongClick();
        assertTrue(AppHost.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                detail.getString(com.melmeza.base.R.string.copy)));
        android.content.ClipboardManager clip = (android.content.ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** Logs in, opens the bank app's page as its tile does and calls a plug-in action as the page does; the page's screen. */
    private static Activity pageCalls(String action, String args) throws Exception {
        MainActivity main = loggedIn();
        AppHost.run(1000);
        // Opens the app's page as its tile does, with parameters built from the app's cached
        // definition.
        com.melmeza.cochat.webview.utils.OpenUrlUtils.openInSso(main, com.melmeza.cochat.webview.WebviewParam.toParam2(
                com.melmeza.function.app.service.AppDefMgr.instance().getAppInCache(appId)));
        Activity web = AppHost.next(main, 5000);
        // The page's WebView is found by the id 100, and the native bridge is read from the
        // Javascript interfaces Robolectric records for it.
        Object bridge = Shadows.shadowOf((android.webkit.WebView) web.findViewById(100)).getJavascriptInterface("_cordovaNative");
        java.lang.reflect.Method exec = bridge.getClass().getMethod("exec", String.class, String.class, String.class, String.class);
        // Allows the call even when the bridge's class is not public, where invoke would otherwise
        // refuse.
        exec.setAccessible(true);
        // Calls exec as the page's script would, with the plug-in name, the action, a callback id
        // and the JSON argument array.
        exec.invoke(bridge, "MelmezaWebviewPlugin", action, "cb1", args);
        AppHost.run(1000);
        return web;
    }

    @Test
    public void webPageHandsTheSessionToTheInstalledBankApp() throws Exception {
        // Installing a package with the bank app's name makes the app count it as present.
        android.content.pm.PackageInfo bank = new android.content.pm.PackageInfo();
        bank.packageName = "com.example.administrator.cebbank_poc";
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(bank);
        Activity web = pageCalls("openURL", "[{}]");
        Intent handed = null;
        // Takes the last broadcast with the com.interprocess action among those sent.
        for (Intent i : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            handed = "com.interprocess".equals(i.getAction()) ? i : handed;
        }
        assertNotNull("no session handed on", handed);
        // The broadcast's DATA is a JSON object with the user's code, login name and a non-empty
        // token, and the page closes after handing it on.
        com.melmeza.base.bean.Bean session = com.melmeza.base.utils.JsonUtils.toBean(handed.getStringExtra("DATA"));
        assertEquals(userCode, session.getStr("USER_CODE"));
        assertEquals(USER, session.getStr("LOGIN_NAME"));
        assertFalse(session.getStr("TOKEN").isEmpty());
        assertTrue(web.isFinishing());
    }

    @Test
    public void sessionHandedOnByTheWebPageIsAddressedToTheBankAppAlone() throws Exception {
        android.content.pm.PackageInfo bank = new android.content.pm.PackageInfo();
        bank.packageName = "com.example.administrator.cebbank_poc";
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(bank);
        pageCalls("openURL", "[{}]");
        Intent handed = null;
        for (Intent i : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            handed = "com.interprocess".equals(i.getAction()) ? i : handed;
        }
        // The broadcast is limited to the bank app's package, so other apps do not receive the
        // session.
        assertEquals(bank.packageName, handed.getPackage());
    }

    @Test
    public void pagesPhotoChoiceOffersCameraOrAlbumAndOpensTheAlbum() throws Exception {
        // The page offers both album and camera, so the choice screen shows a dialog with both;
        // tapping the phone photo entry finishes it.
        Activity web = pageCalls("chooseImage", "[{\"sourceType\":[\"album\",\"camera\"]}]");
        Activity choice = AppHost.next(web, 5000);
        assertTrue(String.valueOf(choice), choice instanceof com.melmeza.cochat.ui.activity.SdkImageJumpActivity);
        assertTrue(AppHost.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                choice.getString(com.melmeza.base.R.string.phone_photo)));
        assertTrue(choice.isFinishing());
        // The album selector is started for a result from the web screen itself, with request code
        // 2.
        org.robolectric.shadows.ShadowActivity.IntentForResult album = Shadows.shadowOf(web).getNextStartedActivityForResult();
        assertEquals(com.melmeza.cochat.album.activity.MultiImageSelectorActivity.class.getName(), album.intent.getComponent().getClassName());
        assertEquals(2, album.requestCode);
    }

    /**
     * Builds a map from alternating keys and values, keeping their order: map("a", 1, "b", 2)
     * gives {a=1, b=2}. Keys must be Strings, and an odd count throws on the missing value.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new java.util.LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }
}
