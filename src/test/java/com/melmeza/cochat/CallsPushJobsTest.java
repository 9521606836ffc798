package com.melmeza.cochat;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.melmeza.base.utils.DigestUtils;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.cochat.ui.activity.ChatActivity;
import com.melmeza.cochat.ui.activity.MainActivity;
import com.melmeza.cochat.webrtc.activity.other.InvitationActivity;
import com.melmeza.cochat.webrtc.activity.other.WaitingCallActivity;
import com.melmeza.echat.R;
import com.melmeza.function.eventlistener.LongConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Calls, push, notifications, keep-alive and the file provider, through the running app against the
 * stand-in server. The other party of a call is a second user who calls the server over HTTP.
 */
@RunWith(AppHost.class)
public class CallsPushJobsTest {

    private static StandInServer server;
    private static String codeA;
    private static String codeB;

    @BeforeClass
    public static void startServer() {
        server = StandInServer.start();
        codeA = server.addUser("13800000011", "pw-zhang", "张三", "总部");
        codeB = server.addUser("13800000012", "pw-li", "李四", "总部");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void allow() {
        AppHost.grantPermissions();
    }

    @After
    public void endApp() {
        AppHost.run(500);
        LongConnection.getInstance().disconnect();
    }

    private static MainActivity loggedIn(String login, String password) {
        Activity main = AppHost.logIn(AppHost.firstStart(), server, login, password);
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        waitFor(() -> LongConnection.getInstance().isConnected() && !LongConnection.getInstance().isRun());
        return (MainActivity) main;
    }

    @Test
    public void incomingCallShowsTheWaitingScreenAndAnsweringJoinsTheRoom() throws Exception {
        MainActivity main = loggedIn("13800000012", "pw-li");
        String tokenA = signIn("13800000011", "pw-zhang");
        JSONObject room = call(tokenA, "createP2PCall", new JSONObject().put("userID", codeB).put("p2pType", 3));
        String roomId = room.getJSONObject("_DATA_").getJSONObject("conference").getString("roomId");

        Activity waiting = AppHost.next(main, 10000);
        assertTrue(String.valueOf(waiting), waiting instanceof WaitingCallActivity);
        assertEquals("张三邀请你视频通话", ((TextView) waiting.findViewById(R.id.author_tv)).getText().toString());

        assertTrue(AppHost.tapText(waiting.getWindow().getDecorView(), waiting.getString(R.string.calls_agree)));
        Activity inCall = AppHost.next(waiting, 8000);
        assertTrue(String.valueOf(inCall), inCall instanceof InvitationActivity);
        waitFor(() -> ((ListView) inCall.findViewById(R.id.woogeen_members)).getCount() == 2);
        assertEquals(inCall.getString(R.string.woogeen_in_call),
                ((TextView) inCall.findViewById(R.id.woogeen_status)).getText().toString());
        assertEquals("00:00", ((TextView) inCall.findViewById(R.id.woogeen_time)).getText().toString());
        assertEquals(2, state(tokenA, roomId, codeB));
        assertTrue(waiting.isFinishing());
    }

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
        waitFor(() -> ((InvitationActivity) calling).getRoomId() != null);
        String roomId = ((InvitationActivity) calling).getRoomId();
        assertEquals(1, state(tokenB, roomId, codeB));

        call(tokenB, "quitP2PCall", new JSONObject().put("conferenceID", roomId));
        waitFor(calling::isFinishing);
        assertEquals("ERROR,会议已结束", call(tokenB, "getConference", new JSONObject().put("conferenceID", roomId))
                .getString("_MSG_"));
    }

    /** The member's USER_STATE in the room as the server holds it. */
    private static int state(String token, String roomId, String user) throws Exception {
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
        return post("SY_ORG_LOGIN.login", new JSONObject().put("loginName", login).put("password",
                DigestUtils.md5(password)), null).getString("USER_TOKEN");
    }

    private static JSONObject call(String token, String act, JSONObject body) throws Exception {
        return post("CC_OPEN_VIDEO_CONFERENCE_SERV." + act, body, token);
    }

    private static JSONObject post(String call, JSONObject body, String token) throws Exception {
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
            return new JSONObject(s.useDelimiter("\\A").next());
        }
    }

    /** Runs the app until the condition holds, failing after 15 s. */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            AppHost.run(100);
        }
    }
}
