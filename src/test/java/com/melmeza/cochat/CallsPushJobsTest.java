package com.melmeza.cochat;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.widget.ListView;
import android.widget.TextView;

import com.melmeza.base.utils.DigestUtils;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.services.SharedKeyValueMgr;
import com.melmeza.cochat.hikplayer.PlayActivity;
import com.melmeza.cochat.gaodemap.activity.ChoosePositionNoMapViewActivity;
import com.melmeza.cochat.gaodemap.activity.GaoDeMapActivity;
import com.melmeza.cochat.notify.EMNotifier;
import com.melmeza.cochat.video.SendImgOrVideo;
import com.melmeza.function.em.EMChatManager;
import com.melmeza.function.em.EMConversation;
import com.melmeza.function.em.EMMessage;
import com.melmeza.cochat.tools.CameraActivity;
import com.melmeza.cochat.utils.CameraHelper;
import com.melmeza.cochat.receiver.AlarmReceiver;
import com.melmeza.cochat.calendar.activity.CalendarCreateActivity;
import com.melmeza.cochat.push.HuaweiMessageService;
import com.melmeza.cochat.setting.activity.SplashActivity;
import com.melmeza.cochat.ui.activity.ChatActivity;
import com.melmeza.cochat.user.activity.CreateIntent;
import com.melmeza.function.services.CoreService;
import com.priteren.ConnectivityAlarmReceiver;
import com.priteren.NotifyService;
import com.priteren.TickAlarmReceiver;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.melmeza.cochat.ui.activity.MainActivity;
import com.melmeza.cochat.webrtc.activity.other.InvitationActivity;
import com.melmeza.cochat.webrtc.activity.other.WaitingCallActivity;
import com.melmeza.cochat.webrtc.activity.other.WooGeenActivity;
import com.melmeza.cochat.wxapi.WXEntryActivity;
import com.melmeza.cochat.wxapi.WeiXinManger;
import com.melmeza.base.bean.Bean;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.melmeza.echat.R;
import com.melmeza.function.eventlistener.LongConnection;
import com.melmeza.function.eventlistener.VideoConferenceListener;
import com.melmeza.cochat.ui.EChatApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import stubs.server.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Calls, push, notifications, keep-alive and the file provider, through the running app against the
 * stand-in server. The other party of a call is a second user who calls the server over HTTP.
 */
@RunWith(AppHost.class)
public class CallsPushJobsTest extends AppJobs {

    /**
     * User codes returned by the server for the three registered users. They are the IDs put into
     * call and meeting requests, the alias the push client must bind, and the USER_ID that state
     * matches.
     */
    private static String codeA;
    private static String codeB;
    private static String codeC;

    /**
     * Runs once before all tests, so the server and the three users exist for the whole class and
     * each test differs only in which user the app logs in as. The server it assigns is the one
     * post reads httpBase from.
     */
    @BeforeClass
    public static void startServer() {
        server = StandInServer.start();
        codeA = server.addUser("13800000011", "pw-zhang", "张三", "总部");
        codeB = server.addUser("13800000012", "pw-li", "李四", "总部");
        codeC = server.addUser("13800000013", "pw-wang", "王五", "总部");
    }

    /** Each test's app is a new process: no call under way yet. */
    @Before
    public void notCalling() {
        // The flag is set through a static setter, so a value left by an earlier test would
        // otherwise carry into this one.
        VideoConferenceListener.setIsCalling(false);
    }

    /** The app's process ends with the test: its calls finish, its long connection and its app-wide subscriber go. */
    @Override
    @After
    public void endApp() {
        // The parent's teardown runs first. The application instance is then taken off the default
        // EventBus, so the next test's application is not joined by this one's subscriber.
        super.endApp();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(EChatApp.getInstance());
    }

    /**
     * Starts the app from scratch, logs in, and fails unless the resulting screen is MainActivity.
     * It then waits until the long connection reports connected and no longer running, so that
     * server pushes can reach the app before the test acts. waitFor's 15 s limit applies to that
     * wait.
     */
    private static MainActivity loggedIn(String login, String password) {
        Activity main = AppHost.logIn(AppHost.firstStart(), server, login, password);
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        waitFor(() -> LongConnection.getInstance().isConnected() && !LongConnection.getInstance().isRun());
        return (MainActivity) main;
    }

    /**
     * B is logged into the app, and A creates a P2P call to B over HTTP with p2pType 3. The
     * invitation must raise WaitingCallActivity within 10 s. Agreeing leads to InvitationActivity,
     * whose member list must reach two entries, with the in-call status and a timer at 00:00. The
     * server must then hold 2 for B, and the waiting screen must be finishing.
     */
    @Test
    public void incomingCallShowsTheWaitingScreenAndAnsweringJoinsTheRoom() throws Exception {
        MainActivity main = loggedIn("13800000012", "pw-li");
        String tokenA = signIn("13800000011", "pw-zhang");
        JSONObject room = call(tokenA, "createP2PCall", new JSONObject().put("userID", codeB).put("p2pType", 3));
        // The room ID is read from _DATA_.conference.roomId in the create response. It is the
        // conferenceID that state and quitP2PCall take.
        String roomId = room.getJSONObject("_DATA_").getJSONObject("conference").getString("roomId");

        // The limit here is 10000 ms because the screen only opens once the server's invitation
        // reaches the app, unlike the 8000 ms used after local taps.
        Activity waiting = AppHost.next(main, 10000);
        assertTrue(String.valueOf(waiting), waiting instanceof WaitingCallActivity);
        // The expected text is the caller's display name registered in startServer joined to the
        // invitation wording. Changing either the name or the app's text breaks this assertion.
        assertEquals("张三邀请你视频通话", ((TextView) waiting.findViewById(R.id.author_tv)).getText().toString());

        // The button is found by its displayed text, read from the same string resource the app
        // uses. tapText returns false when no view shows that text.
        assertTrue(AppHost.tapText(waiting.getWindow().getDecorView(), waiting.getString(R.string.calls_agree)));
        Activity inCall = AppHost.next(waiting, 8000);
        assertTrue(String.valueOf(inCall), inCall instanceof InvitationActivity);
        waitFor(() -> ((ListView) inCall.findViewById(R.id.woogeen_members)).getCount() == 2);
        assertEquals(inCall.getString(R.string.woogeen_in_call),
                ((TextView) inCall.findViewById(R.id.woogeen_status)).getText().toString());
        assertEquals("00:00", ((TextView) inCall.findViewById(R.id.woogeen_time)).getText().toString());
        // state reads the server's record, so this checks that the answer reached the server and
        // not only the screen. The value is 2 here, against 1 for a callee who has not answered in
        // the next test.
        assertEquals(2, state(tokenA, roomId, codeB));
        assertTrue(waiting.isFinishing());

        // the caller hangs up: the call ends on the callee's side too
        call(tokenA, "quitP2PCall", new JSONObject().put("conferenceID", roomId));
        // The hang-up happens only on the server, and the app learns of it through the long
        // connection. The test therefore waits for the screen to finish instead of checking at
        // once.
        waitFor(inCall::isFinishing);
    }

    /**
     * A is logged in, opens a chat with B and taps the video button, so the app itself creates the
     * room. B has not answered, and the server must hold 1 for B. After B quits over HTTP, the
     * calling screen must close, and getConference on the ended room must answer with the server's
     * error message instead of data.
     */
    @Test
    public void videoCallFromTheChatRingsTheCalleeAndItsRefusalEndsTheCall() throws Exception {
        MainActivity main = loggedIn("13800000011", "pw-zhang");
        String tokenB = signIn("13800000012", "pw-li");
        main.startChat(codeB, "李四", IDUtils.IDType.TYPE_USER);
        Activity chat = AppHost.next(main, 8000);
        assertTrue(String.valueOf(chat), chat instanceof ChatActivity);
        chat.findViewById(R.id.btn_video).performClick();
        Activity calling = AppHost.next(chat, 8000);
        assertTrue(String.valueOf(calling), calling instanceof InvitationActivity);
        // getRoomId stays null until the app's create request has returned. Reading it earlier
        // would send null as the conferenceID.
        waitFor(() -> ((InvitationActivity) calling).getRoomId() != null);
        String roomId = ((InvitationActivity) calling).getRoomId();
        assertEquals(1, state(tokenB, roomId, codeB));

        call(tokenB, "quitP2PCall", new JSONObject().put("conferenceID", roomId));
        waitFor(calling::isFinishing);
        assertEquals("ERROR,会议已结束", call(tokenB, "getConference", new JSONObject().put("conferenceID", roomId))
                .getString("_MSG_"));
    }

    /**
     * A creates a conference of type 1 for B and C. B's app must show the meeting invitation and
     * list all three names, the host included. Agreeing leads to WooGeenActivity instead of
     * InvitationActivity, and its member list must reach three. The server then holds 2 for B and
     * 1 for C, who never answered. offConference by the host must close the meeting screen.
     */
    @Test
    public void meetingInvitationListsItsMembersAndAcceptingJoinsTheMeeting() throws Exception {
        MainActivity main = loggedIn("13800000012", "pw-li");
        String tokenA = signIn("13800000011", "pw-zhang");
        // userIDs is a single comma-joined string, for example codeB + "," + codeC, not a JSON
        // array.
        JSONObject room = call(tokenA, "createConference", new JSONObject().put("userIDs", codeB + "," + codeC)
                .put("conferenceType", 1));
        String roomId = room.getJSONObject("_DATA_").getJSONObject("conference").getString("roomId");

        Activity waiting = AppHost.next(main, 10000);
        assertTrue(String.valueOf(waiting), waiting instanceof WaitingCallActivity);
        assertEquals("张三邀请你参加视频会议", ((TextView) waiting.findViewById(R.id.author_tv)).getText().toString());
        List<String> texts = new ArrayList<>();
        // visibleTexts adds every shown text under the list view to texts. containsAll allows
        // extra entries and any order.
        AppHost.visibleTexts(waiting.findViewById(R.id.list), texts);
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("张三", "李四", "王五")));

        assertTrue(AppHost.tapText(waiting.getWindow().getDecorView(), waiting.getString(R.string.calls_agree)));
        Activity meeting = AppHost.next(waiting, 8000);
        assertTrue(String.valueOf(meeting), meeting instanceof WooGeenActivity);
        waitFor(() -> ((ListView) meeting.findViewById(R.id.woogeen_members)).getCount() == 3);
        assertEquals(meeting.getString(R.string.woogeen_in_call),
                ((TextView) meeting.findViewById(R.id.woogeen_status)).getText().toString());
        assertEquals(2, state(tokenA, roomId, codeB));
        assertEquals(1, state(tokenA, roomId, codeC));

        // the host ends the meeting: it closes for the members in it
        call(tokenA, "offConference", new JSONObject().put("conferenceID", roomId));
        waitFor(meeting::isFinishing);
    }

    /**
     * Saves two camera records on the server, then opens PlayActivity with a list of one group
     * holding two cameras, each with id, name and MonitorType. With no real stream the player
     * writes a failure message into the hint, and the test checks that exact text and the title
     * taken from the list's name. Clearing the hint and tapping the second camera must produce a
     * new hint and leave PlayActivity.id at cam-2.
     */
    @Test
    public void surveillanceVideoPlaysTheChosenCameraOfTheStoreAndShowsThePlayersRefusal() throws Exception {
        loggedIn("13800000012", "pw-li");
        // A separate HTTP sign-in for the same user gives the token that the save calls send. The
        // test's requests do not share the app's session.
        String tokenB = signIn("13800000012", "pw-li");
        post("CC_HIK_CAMERA.save", new JSONObject().put("ID", "cam-1").put("name", "大门").put("url", "rtsp://127.0.0.1/cam-1"), tokenB);
        post("CC_HIK_CAMERA.save", new JSONObject().put("ID", "cam-2").put("name", "停车场").put("url", "rtsp://127.0.0.1/cam-2"), tokenB);
        // The list uses a lower-case id key for each camera, while the save calls used ID.
        JSONObject list = new JSONObject().put("name", "园区监控").put("groups", new JSONArray().put(new JSONObject()
                .put("name", "一号楼").put("cameras", new JSONArray()
                        .put(new JSONObject().put("id", "cam-1").put("name", "大门").put("MonitorType", "3"))
                        .put(new JSONObject().put("id", "cam-2").put("name", "停车场").put("MonitorType", "1")))));
        // The list travels as a string extra, and PlayActivity is launched directly instead of
        // through the app's navigation.
        Activity player = AppHost.launch(PlayActivity.class, new Intent(app(), PlayActivity.class).putExtra("list", list.toString()));
        TextView hint = (TextView) player.findViewById(R.id.result_hint_text);
        // The hint is filled in later, so the test waits for it to be non-empty before comparing.
        waitFor(() -> hint.getText().length() > 0);
        assertEquals("预览失败，错误码：1b", hint.getText().toString());
        assertEquals("园区监控", ((TextView) player.findViewById(R.id.tv_ac_title)).getText().toString());

        // Emptying the hint lets the next wait detect a new report for the tapped camera instead
        // of the first camera's text.
        hint.setText("");
        assertTrue(AppHost.tapText(player.findViewById(R.id.aty_preview_rv), "停车场"));
        waitFor(() -> hint.getText().length() > 0);
        assertEquals("cam-2", PlayActivity.id);
    }

    /**
     * Sends the AlarmReceiver broadcast with the event bean as a string extra and the event ID as
     * the action. After 300 ms the latest dialog must show the reminder heading, the title and the
     * content. A notification titled with the prefix plus CAL_TITLE must open
     * CalendarCreateActivity with the ID in its id extra. MainActivity must not be finishing, so
     * the dialog comes over the current screen without ending it.
     */
    @Test
    public void calendarReminderShowsItsDialogOverTheScreenAndANotificationThatOpensTheEvent() {
        MainActivity main = loggedIn("13800000012", "pw-li");
        Bean event = new Bean().set("CAL_ID", "cal-1").set("CAL_TITLE", "周会").set("CAL_CONTENT", "三楼会议室");
        // The explicit component sends the broadcast to AlarmReceiver. With no data Uri, the
        // action alone tells one event's intent from another's.
        app().sendBroadcast(new Intent("cal-1", null, app(), AlarmReceiver.class).putExtra("bean", event.toString()));
        AppHost.run(300);
        List<String> texts = new ArrayList<>();
        AppHost.visibleTexts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("日程提醒", "周会", "三楼会议室")));
        Notification shown = notification("日程：周会");
        Intent tap = Shadows.shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(CalendarCreateActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("cal-1", tap.getStringExtra("id"));
        assertFalse(main.isFinishing());
    }

    /** The reminder of an event this device holds no row of opens that event from its dialog's "查看". */
    @Test
    public void calendarReminderOfAnEventNotStoredHereOpensTheEvent() {
        // Same broadcast for an ID of its own. Tapping the dialog's view button must open an
        // activity whose EDITORID extra is that ID.
        MainActivity main = loggedIn("13800000012", "pw-li");
        Bean event = new Bean().set("CAL_ID", "cal-2").set("CAL_TITLE", "周会").set("CAL_CONTENT", "三楼会议室");
        app().sendBroadcast(new Intent("cal-2", null, app(), AlarmReceiver.class).putExtra("bean", event.toString()));
        AppHost.run(300);
        // getLatestDialog returns the dialog shown most recently, which is this reminder's only if
        // nothing else showed one during the 300 ms run.
        assertTrue(AppHost.tapText(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "查看"));
        Activity opened = AppHost.next(main, 5000);
        assertNotNull(opened);
        assertEquals("cal-2", opened.getIntent().getStringExtra(com.melmeza.cochat.editor.EditorConstant.EDITORID));
    }

    /**
     * Clicking the location row starts the place list for a result. The test launches that same
     * intent itself, types a place into the search field and taps the write-location row. The list
     * must finish at once, and its result, fed back with receiveResult, must put the typed text in
     * the address view.
     */
    @Test
    public void aPlaceTypedInThePlaceListGoesBackToTheCalendarEvent() {
        MainActivity main = loggedIn("13800000012", "pw-li");
        Activity calendar = AppHost.launch(CalendarCreateActivity.class, new Intent(main, CalendarCreateActivity.class));
        calendar.findViewById(R.id.rl_localtion).performClick();
        // Launching the intent the calendar actually started keeps the extras it set. Passing the
        // same intent to receiveResult matches the reply to that request.
        Intent pick = Shadows.shadowOf(calendar).getNextStartedActivityForResult().intent;
        Activity places = AppHost.launch(ChoosePositionNoMapViewActivity.class, pick);
        ((TextView) places.findViewById(R.id.search).findViewById(R.id.query)).setText("三楼会议室");
        // Lets the text change reach the activity before the tap reads the field.
        AppHost.run(200);
        places.findViewById(R.id.ll_write_location).performClick();
        assertTrue(places.isFinishing());
        Shadows.shadowOf(calendar).receiveResult(pick, Activity.RESULT_OK, Shadows.shadowOf(places).getResultIntent());
        assertEquals("三楼会议室", ((TextView) calendar.findViewById(R.id.tv_address)).getText().toString());
    }

    /** No camera here gives a picture: the app camera is run up to its camera view, ready to write the caller's files. */
    @Test
    public void theAppCameraOpensReadyToWriteThePhotoAndVideoWhereTheCallerAsks() {
        // openCameraWithVideo must start CameraActivity for a result, with an image path whose
        // file already exists and a video path ending in .mp4. Launching that intent must show the
        // camera view, and tapping its × text must finish the activity.
        MainActivity main = loggedIn("13800000012", "pw-li");
        CameraHelper.openCameraWithVideo(main);
        Intent open = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CameraActivity.class.getName(), open.getComponent().getClassName());
        // The image file must already exist before the camera activity runs, even though no
        // picture is taken here.
        assertTrue(new File(open.getStringExtra(CameraActivity.IMAGE_PATH)).exists());
        assertTrue(open.getStringExtra(CameraActivity.VIDEO_PATH).endsWith(".mp4"));
        Activity camera = AppHost.launch(CameraActivity.class, open);
        assertTrue(camera.findViewById(R.id.jcameraview).isShown());
        assertTrue(AppHost.tapText(camera.findViewById(R.id.jcameraview), "×"));
        assertTrue(camera.isFinishing());
    }

    @Test
    public void theMapShowsAGivenPointWithItsAddress() {
        // Launches the map with a fixed point and address. The address label must show the text,
        // and the map's camera target must lie within 0.001 degrees of the given latitude and
        // longitude.
        Intent point = new Intent(app(), GaoDeMapActivity.class).putExtra(GaoDeMapActivity.KEY_LATITUDE, 39.9087)
                .putExtra(GaoDeMapActivity.KEY_LONGITUDE, 116.3975).putExtra(GaoDeMapActivity.KEY_ADDRESS, "北京市东城区");
        Activity map = AppHost.launch(GaoDeMapActivity.class, point);
        assertEquals("北京市东城区", ((TextView) map.findViewById(R.id.tv_location_detail)).getText().toString());
        com.amap.api.maps2d.AMap aMap = ((com.amap.api.maps2d.MapView) map.findViewById(R.id.map)).getMap();
        assertEquals(39.9087, aMap.getCameraPosition().target.latitude, 0.001);
        assertEquals(116.3975, aMap.getCameraPosition().target.longitude, 0.001);
    }

    /**
     * Writes a 16×16 JPEG at quality 90 into the app's external files folder and sends it to C
     * with its file Uri under img. The conversation is looked up by u__ followed by C's code. The
     * test waits until it holds exactly one message with SUCCESS status, then requires that
     * message to be an image with a non-empty server message ID.
     */
    @Test
    public void aPictureSentToChosenUsersIsSentAsAnImageMessage() throws Exception {
        loggedIn("13800000012", "pw-li");
        File photo = new File(app().getExternalFilesDir(null), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(16, 16, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        SendImgOrVideo.sendImage(new Bean().set("img", Uri.fromFile(photo).toString()), java.util.Collections.singletonList(codeC));
        EMConversation withC = EMChatManager.getInstance().getConversation("u__" + codeC);
        waitFor(() -> withC.getMsgCount() == 1 && withC.getLastMessage().status == EMMessage.Status.SUCCESS);
        assertEquals(EMMessage.Type.img, withC.getLastMessage().getType());
        assertTrue(withC.getLastMessage().getServerMessageId().length() > 0);
    }

    /**
     * After login the test runs CoreService from the start the app requested and waits for the
     * push client to list B's code as an alias. With the app marked as in the background, two
     * messages arrive: one aliased to B and one aliased to another user. Only the first may
     * produce a notification, and tapping it must lead through SplashActivity to MainActivity
     * within 8 s.
     */
    @Test
    public void xiaomiPushBindsTheAliasAndItsMessageShowsANotificationWhoseTapOpensTheApp() throws Exception {
        loggedIn("13800000012", "pw-li");
        // runStartedService runs the last CoreService start requested during login, and fails if
        // there was none.
        runStartedService(CoreService.class);
        waitFor(() -> MiPushClient.getAllAlias(app()).contains(codeB));

        // The process list now shows the app as cached, as it would be with another app in front,
        // before the pushes are delivered.
        inBackground();
        app().sendBroadcast(miPush("李四", "会议改到下午三点", false));
        // The second intent's MESSAGE extra is replaced with a message aliased to someone else, so
        // the receiver gets a push meant for another user.
        app().sendBroadcast(miPush("王五", "不是给我的", false).putExtra(PushMessageReceiver.MESSAGE, message("someone-else",
                "王五", "不是给我的", false)));
        AppHost.run(300);
        Notification shown = notification("李四");
        assertNotNull(shown);
        assertNull(notification("王五"));
        Intent tap = Shadows.shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        Activity opened = AppHost.next(AppHost.launch(SplashActivity.class, tap), 8000);
        assertTrue(String.valueOf(opened), opened instanceof MainActivity);

    }

    @Test
    public void huaweiPushShowsTheToDoNotificationAndStoresANewToken() {
        loggedIn("13800000012", "pw-li");
        inBackground();
        Intent push = new Intent("com.huawei.push.action.MESSAGING_EVENT").putExtra("from", codeA)
                .putExtra("passthrough_title", "待办提醒").putExtra("passthrough_content", "请审批报销单").putExtra("msg_id", "m-1");
        // Each start builds a new service instance and calls startCommand directly, with startId 1
        // here and 2 for the token start.
        Robolectric.buildService(HuaweiMessageService.class, push).create().startCommand(0, 1);
        Notification shown = notification("待办提醒");
        assertNotNull(shown);
        Intent tap = Shadows.shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("/app/todo", tap.getStringExtra(EMNotifier.EMNotifierAction));

        Robolectric.buildService(HuaweiMessageService.class, new Intent().putExtra("hms_token", "token-1")).create()
                .startCommand(0, 2);
        assertEquals("token-1", SharedKeyValueMgr.getValue("huawei.android", ""));
    }

    /**
     * With the socket dropped, a boot broadcast must request CoreService, and running
     * NotifyService from the requested starts must reconnect. NotifyService must schedule a
     * repeating alarm every 300000 ms (5 × 60 × 1000) aimed at TickAlarmReceiver. A connectivity
     * broadcast must request NotifyService with CMD RESET, which reconnects once delivered. After
     * the service is destroyed, firing the tick must request a new NotifyService start, and that
     * run reconnects.
     */
    @Test
    public void bootConnectivityAndTicksReconnectTheSocketWhenItIsDown() throws Exception {
        loggedIn("13800000012", "pw-li");
        LongConnection.getInstance().disconnect();
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.run(200);
        // Drains every start requested so far, so the list holds both the CoreService start
        // checked next and the NotifyService start run below.
        List<Intent> started = startedServices();
        assertTrue("CoreService started on boot", started.stream().anyMatch(i -> i.getComponent().getClassName()
                .equals(CoreService.class.getName())));
        ServiceController<NotifyService> service = run(NotifyService.class, started);
        waitFor(() -> LongConnection.getInstance().isConnected());

        // The earliest scheduled alarm must be the tick; its interval and target are checked next.
        ShadowAlarmManager.ScheduledAlarm tick = Shadows.shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertEquals(5 * 60 * 1000, tick.interval);
        assertEquals(TickAlarmReceiver.class.getName(),
                Shadows.shadowOf(tick.operation).getSavedIntent().getComponent().getClassName());

        LongConnection.getInstance().disconnect();
        app().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        AppHost.run(200);
        Intent reset = startedService(NotifyService.class);
        assertEquals("RESET", reset.getStringExtra("CMD"));
        // The same controller gets the RESET start with startId 2, as a running service would from
        // the system.
        service.withIntent(reset).startCommand(0, 2);
        waitFor(() -> LongConnection.getInstance().isConnected());

        // the system ends the service; the next tick starts it again
        service.destroy();
        LongConnection.getInstance().disconnect();
        // send fires the saved PendingIntent, which reaches TickAlarmReceiver. That receiver must
        // request a NotifyService start for runStartedService to find.
        tick.operation.send();
        AppHost.run(200);
        runStartedService(NotifyService.class);
        waitFor(() -> LongConnection.getInstance().isConnected());
    }

    /** The keep-alive service's tick at boot wakes the device only while it runs; the device may sleep again after. */
    @Test
    public void theKeepAliveTickLetsTheDeviceSleepAgain() {
        // run returns after the start plus a 100 ms run of the app. The latest wake lock must
        // therefore have been created and released within that time.
        loggedIn("13800000012", "pw-li");
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.run(200);
        run(NotifyService.class, startedServices());
        assertNotNull(org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock());
        assertFalse(org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /**
     * Writes known bytes to update.apk and asks CreateIntent for a view intent with the package
     * MIME type. The data must be a content Uri from the app's provider authority with read
     * permission granted. Querying it must give a row with the file's name and byte length, and
     * reading it must return exactly the bytes written.
     */
    @Test
    public void theFileProviderHandsOutAContentUriForTheDownloadedFile() throws Exception {
        File apk = new File(app().getExternalFilesDir(null), "update.apk");
        byte[] bytes = "PK-the-downloaded-package".getBytes(StandardCharsets.UTF_8);
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(bytes);
        }
        Intent view = CreateIntent.getViewIntent("application/vnd.android.package-archive", apk);
        Uri uri = view.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("com.chinabuild.oa.fileprovider", uri.getAuthority());
        // A bitmask test, so other flags set alongside the read grant are allowed.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The query passes a null projection, so the provider's default columns must include
        // DISPLAY_NAME and SIZE.
        try (android.database.Cursor file = app().getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals("update.apk", file.getString(file.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)));
            assertEquals(bytes.length, file.getLong(file.getColumnIndex(android.provider.OpenableColumns.SIZE)));
        }
        try (java.io.InputStream in = app().getContentResolver().openInputStream(uri)) {
            assertArrayEquals(bytes, org.apache.commons.io.IOUtils.toByteArray(in));
        }
    }

    /**
     * Shares a page with scene 1. The last recorded request must be a timeline send whose URL,
     * title and description come from the bean. The description is stored under the key
     * desription, which is the key wechatShare reads. Launching WXEntryActivity with error code 0
     * must finish it at once.
     */
    @Test
    public void sharingAWebPageToWeChatHandsTheRequestToWeChatAndItsAnswerClosesTheCallbackScreen() {
        Bean page = new Bean().set("url", "https://example.org/news/1").set("title", "公司新闻").set("desription", "第一期");
        WeiXinManger.instance().wechatShare(1, page, app());
        // SENT holds every request handed to the API in order, so its last entry is the one this
        // share made.
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.SENT.get(WXAPIFactory.SENT.size() - 1);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("https://example.org/news/1", req.message.mediaObject.webpageUrl);
        assertEquals("公司新闻", req.message.title);
        assertEquals("第一期", req.message.description);

        Activity callback = AppHost.launch(WXEntryActivity.class, new Intent(app(), WXEntryActivity.class)
                .putExtra(WXAPIFactory.ERR_CODE, 0));
        assertTrue(callback.isFinishing());
    }

    /** A notification's tap goes where its title says: calendar, to-do and to-read inside the main screen, mail and the rest through the start. */
    @Test
    public void notificationTapsAreRoutedByKind() {
        // Each case gives a title, the expected target class and the expected action extra. A
        // plain name goes to SplashActivity with no action. Calendar, to-do and to-read go to
        // MainActivity with their routes, and mail still goes through SplashActivity. An empty
        // title and text must produce no notification, checked by looking for an empty title.
        EMNotifier notifier = EMNotifier.getInstance(app());
        String[][] cases = {{"张三", SplashActivity.class.getName(), null},
                {"日程通知", MainActivity.class.getName(), "/app/calendar"},
                {"新的待办", MainActivity.class.getName(), "/app/todo"},
                {"待阅文件", MainActivity.class.getName(), "/app/toread"},
                {"新邮件", SplashActivity.class.getName(), "/app/mail"}};
        for (String[] c : cases) {
            // notification returns the first notification with a matching title. Every case has
            // its own title, so earlier notifications cannot hide later ones.
            notifier.notifyText(c[0], "内容", c[0]);
            Intent tap = Shadows.shadowOf(notification(c[0]).contentIntent).getSavedIntent();
            assertEquals(c[0], c[1], tap.getComponent().getClassName());
            assertEquals(c[0], c[2], tap.getStringExtra(EMNotifier.EMNotifierAction));
        }
        notifier.notifyText("", "", "empty");
        assertNull(notification(""));
    }

    /** Without a network neither a tick nor a connectivity change starts the service; with one both do. */
    @Test
    public void ticksAndConnectivityChangesReachTheServiceOnlyWithANetwork() {
        // The receivers are called directly, not through broadcasts. With no active network
        // neither one requests a service. With a connected Wi-Fi network, the tick requests a
        // start with CMD TICK and the connectivity change one with CMD RESET. Each
        // getNextStartedService call consumes one request, so the checks read the requests in the
        // order they were made.
        Application app = app();
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        new TickAlarmReceiver().onReceive(app, new Intent());
        new ConnectivityAlarmReceiver().onReceive(app, new Intent());
        assertNull(Shadows.shadowOf(app).getNextStartedService());

        Shadows.shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        new TickAlarmReceiver().onReceive(app, new Intent());
        assertEquals("TICK", Shadows.shadowOf(app).getNextStartedService().getStringExtra("CMD"));
        new ConnectivityAlarmReceiver().onReceive(app, new Intent());
        assertEquals("RESET", Shadows.shadowOf(app).getNextStartedService().getStringExtra("CMD"));
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The device puts the app in the background (another app in front). */
    private static void inBackground() {
        // Replaces the shadow's process list with a single entry for this package and pid at
        // IMPORTANCE_CACHED. Code that asks ActivityManager for running processes then sees the
        // app as not in front.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(app().getPackageName(),
                Process.myPid(), null);
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        Shadows.shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(java.util.Collections.singletonList(info));
    }

    /**
     * The same text serves as both description and content, and A's code goes into the extras as
     * from. The alias decides whom the message is for: miPush passes B's code, and the filtered
     * case passes another alias.
     */
    private static MiPushMessage message(String alias, String title, String text, boolean notified) {
        MiPushMessage m = new MiPushMessage();
        m.setAlias(alias);
        m.setTitle(title);
        m.setDescription(text);
        m.setContent(text);
        m.setNotified(notified);
        m.getExtra().put("from", codeA);
        return m;
    }

    /** The push service's delivery to the app's receiver, for the signed-in user. */
    private static Intent miPush(String title, String text, boolean notified) {
        // The RECEIVE_MESSAGE action is limited to this package and has no component, so it
        // reaches whichever receiver the app registers for it.
        return new Intent(PushMessageReceiver.RECEIVE_MESSAGE).setPackage(app().getPackageName())
                .putExtra(PushMessageReceiver.MESSAGE, message(codeB, title, text, notified));
    }

    /**
     * Scans every posted notification for an exact match on EXTRA_TITLE and returns the first one,
     * or null. String.valueOf turns a missing title into the text null, so such a notification
     * matches only that literal title.
     */
    private static Notification notification(String title) {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : Shadows.shadowOf(nm).getAllNotifications()) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return n;
            }
        }
        return null;
    }

    /** The starts of services the app asked for since the last look. */
    private static List<Intent> startedServices() {
        // Each getNextStartedService call removes the request it returns, so this drains the
        // queue, and an immediate second call gives an empty list.
        List<Intent> started = new ArrayList<>();
        Intent i;
        while ((i = Shadows.shadowOf(app()).getNextStartedService()) != null) {
            started.add(i);
        }
        return started;
    }

    /** The last start of that service the app asked for. */
    private static Intent startedService(Class<?> cls) {
        // Drains all pending starts, so requests for other services are discarded along with it.
        return startedService(cls, startedServices());
    }

    private static Intent startedService(Class<?> cls, List<Intent> started) {
        // found is overwritten on each match, so the last matching start wins. The result is null
        // when nothing matches.
        Intent found = null;
        for (Intent i : started) {
            if (cls.getName().equals(i.getComponent().getClassName())) {
                found = i;
            }
        }
        return found;
    }

    private static <T extends android.app.Service> ServiceController<T> runStartedService(Class<T> cls) {
        // Drains the pending starts and runs the last one for cls. Starts requested for other
        // services are lost.
        return run(cls, startedServices());
    }

    /** The system runs the service the app started: created, then given its start. */
    private static <T extends android.app.Service> ServiceController<T> run(Class<T> cls, List<Intent> started) {
        Intent intent = startedService(cls, started);
        assertNotNull(cls.getSimpleName() + " started", intent);
        ServiceController<T> service = Robolectric.buildService(cls, intent).create();
        service.startCommand(0, 1);
        AppHost.run(100);
        return service;
    }

    /** The member's USER_STATE in the room as the server holds it. */
    private static int state(String token, String roomId, String user) throws Exception {
        // Calls getConference with the given token and finds the member whose USER_ID equals user.
        // Returns -1 when the user is not in the room's list. A reply without _DATA_ or users
        // throws a JSONException.
        JSONArray users = call(token, "getConference", new JSONObject().put("conferenceID", roomId))
                .getJSONObject("_DATA_").getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (user.equals(users.getJSONObject(i).getString("USER_ID"))) {
                return users.getJSONObject(i).getInt("USER_STATE");
            }
        }
        return -1;
    }

    // ------------------------------------------------------------------ the other user, over HTTP

    private static String signIn(String login, String password) throws Exception {
        // Logs in over HTTP with the MD5 of the password, as the app does, and returns USER_TOKEN
        // from the reply. This request carries no token.
        return post("SY_ORG_LOGIN.login", new JSONObject().put("loginName", login).put("password",
                DigestUtils.md5(password)), null).getString("USER_TOKEN");
    }

    private static JSONObject call(String token, String act, JSONObject body) throws Exception {
        // Every conference action goes to the same service, so act names only the method:
        // createP2PCall becomes CC_OPEN_VIDEO_CONFERENCE_SERV.createP2PCall.
        return post("CC_OPEN_VIDEO_CONFERENCE_SERV." + act, body, token);
    }

    private static JSONObject post(String call, JSONObject body, String token) throws Exception {
        // Posts the body as UTF-8 JSON to httpBase/call.do, so signIn reaches
        // /SY_ORG_LOGIN.login.do. The token is sent as X-XSRF-TOKEN only when it is non-null. The
        // reply is parsed as one JSON object; an error status makes getInputStream throw, and an
        // empty body makes next throw.
        HttpURLConnection http = (HttpURLConnection) new URL(server.httpBase() + "/" + call + ".do").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        if (token != null) {
            http.setRequestProperty("X-XSRF-TOKEN", token);
        }
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = http.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next returns the entire body
            // in one piece.
            return new JSONObject(s.useDelimiter("\\A").next());
        }
    }

    /** Runs the app until the condition holds, failing after 15 s. */
    private static void waitFor(BooleanSupplier condition) {
        // The condition is checked before each 100 ms run of the app, so a condition that already
        // holds returns at once without running anything. The limit counts wall-clock time, not
        // the app's clock.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            AppHost.run(100);
        }
    }
}
