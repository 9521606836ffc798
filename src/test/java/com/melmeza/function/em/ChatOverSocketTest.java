/*
 * Runs a full chat round trip between the app and a local StandInServer. setUp starts the server
 * with two users and prepares the app's singletons and database the way app start-up does. The
 * test then signs user B in through EMChatManager and loads the post-login data so LongConnection
 * connects. After that a plain Socket.IO client for user A logs in with its HTTP token and sends B
 * a text, and B's reply is checked on A's side. Work the app posts to its main-looper handler runs
 * only when that looper is idled under Robolectric, so every wait goes through waitFor, and
 * tearDown idles it again before closing both sockets and stopping the server.
 */
package com.melmeza.function.em;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.callback.EMCallBack;
import com.melmeza.base.db.DbOpenHelper;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.services.ServiceContext;
import com.melmeza.base.utils.DigestUtils;
import com.melmeza.base.utils.EchatAppUtil;
import com.melmeza.function.body.TextMessageBody;
import com.melmeza.function.eventlistener.LongConnection;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.melmeza.cochat.AppHost;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Chat over the long connection against the stand-in server: the app signs user B in the way the
 * login screens do, its LongConnection joins the socket address the login answered, and a text
 * that user A (a second, plain Socket.IO client) sends lands in B's conversation with A, unread.
 */
@RunWith(AppHost.class)
public class ChatOverSocketTest {

    /**
     * Upper bound for each waitFor call; with its 20 ms sleeps this is roughly 750 polls before it
     * throws.
     */
    private static final long WAIT_MS = 15_000;

    /**
     * A new server per test, so users, codes and stored messages never carry over.
     */
    private StandInServer server;
    /**
     * User codes returned by addUser; chat ids are built from them as "u__" + code.
     */
    private String codeA;
    private String codeB;
    /**
     * Kept so tearDown can disconnect it; it stays null when the test fails before A's socket is
     * created.
     */
    private Socket socketA;

    @Before
    public void setUp() {
        server = StandInServer.start();
        codeA = server.addUser("zhangsan", "pw-zhang", "张三", "总部");
        codeB = server.addUser("lisi", "pw-li", "李四", "总部");

        // as EChatApp.onCreate (its handler, EchatAppDemoHandler, is in cochat: a plain main-looper handler)
        Application app = RuntimeEnvironment.getApplication();
        // Context and handler are set before onInit and initBaseInfo, which are handed the same
        // Application.
        EchatAppUtil.setContext(app);
        EchatAppUtil.setHandler(new Handler(Looper.getMainLooper()));
        new DemoHXSDKHelper().onInit(app);
        ServiceContext.initBaseInfo(app);
        // KeyValueMgr is initialised after the database is deleted, and login and conversation
        // state are cleared so nothing from an earlier test in this process is seen.
        DbOpenHelper.deleteDatabase();
        KeyValueMgr.init();
        EMSessionManager.getInstance().clearLoginInfo();
        EMConversationManager.getInstance().clear();

        // as LoginBaseActivity.doServiceAddr with the address typed on the login screen
        ServiceContext.setServer(server.httpBase());
    }

    @After
    public void tearDown() throws InterruptedException {
        // the app's calls still under way finish in this test's app, not in the next one's
        for (int i = 0; i < 25; i++) {
            // 25 rounds of idle plus a 20 ms sleep give about half a second for pending callbacks
            // to run.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // LongConnection is a shared instance, so it is disconnected before the server goes away.
        LongConnection.getInstance().disconnect();
        if (socketA != null) {
            socketA.disconnect();
        }
        server.stop();
    }

    @Test
    public void textFromAnotherUserArrivesInTheConversation() throws Exception {
        // B signs in as MultiLoginActivity does (a name that is no phone number: worknum), then loginHX
        AtomicReference<String> login = new AtomicReference<>();
        // LOGIN_BY_WORKNUM because the name "lisi" is not a phone number; either callback fills
        // login, which ends the wait below.
        EMChatManager.getInstance().login("lisi", "pw-li", EMSessionManager.LOGIN_BY_WORKNUM, new EMCallBack() {
            @Override
            public void onSuccess() {
                login.set("ok");
            }

            @Override
            public void onError(int code, String message) {
                // Stored as "code message" so a failed login shows both values in the assertEquals
                // message.
                login.set(code + " " + message);
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
        waitFor(() -> login.get() != null);
        assertEquals("ok", login.get());
        // The login must have stored B's user code and the socket address the server answered.
        assertEquals(codeB, EMSessionManager.getUserCode());
        assertEquals(server.socketUrl(), ServiceContext.getSocketServer());

        AtomicReference<String> loaded = new AtomicReference<>();
        EMSessionManager.loadDatasAfterLogin(new CmdCallback() {
            @Override
            public void onSuccess(OutBean outBean) {
                loaded.set("ok");
            }

            @Override
            public void onError(OutBean outBean) {
                loaded.set(outBean.getMsg());
            }
        });
        // Waits for three things: the data load reports ok, LongConnection reports connected, and
        // its isRun() returns false; only then does A start sending.
        waitFor(() -> "ok".equals(loaded.get())
                && LongConnection.getInstance().isConnected() && !LongConnection.getInstance().isRun());

        // A: signs in over HTTP, then on the socket with its token, and sends B a text
        JSONObject answer = post(server.httpBase() + "/SY_ORG_LOGIN.login.do",
                new JSONObject().put("loginName", "zhangsan").put("password", DigestUtils.md5("pw-zhang")));
        // The HTTP answer carries USER_CODE and USER_TOKEN; the token is what A's socket login
        // presents next.
        assertEquals(codeA, answer.getString("USER_CODE"));
        AtomicReference<Object> ack = new AtomicReference<>();
        IO.Options opts = new IO.Options();
        // forceNew gives A its own Socket.IO manager instead of one shared for the same URL, and
        // websocket-only skips the polling transport.
        opts.forceNew = true;
        opts.transports = new String[]{"websocket"};
        socketA = IO.socket(server.socketUrl(), opts);
        AtomicReference<JSONObject> toA = new AtomicReference<>();
        // Keeps the last "message" event A receives, which later holds B's reply.
        socketA.on("message", args -> toA.set((JSONObject) args[0]));
        JSONObject loginA = new JSONObject().put("userName", codeA).put("token", answer.getString("USER_TOKEN"))
                .put("uuid", "device-of-zhangsan").put("startTimeMillis", 0);
        // The login is emitted only once connected, and the message only inside the login's ack,
        // so the text goes out after the server has answered A's login.
        socketA.on(Socket.EVENT_CONNECT, args -> socketA.emit("loginv17", loginA, (Ack) loggedIn -> {
            try {
                JSONObject message = new JSONObject()
                        .put("to", new JSONObject().put("fullId", "u__" + codeB).put("nickName", "李四"))
                        .put("from", new JSONObject().put("fullId", "u__" + codeA).put("nickName", "张三"))
                        .put("body", new TextMessageBody("明天上午九点开会").toSerialized(true))
                        .put("clientId", "client-msg-1")
                        .put("bodyType", "text");
                // The server's ack for the message lands in ack; an exception while building the
                // message is stored there too, so the wait still ends and the assertion shows it.
                socketA.emit("message", message, (Ack) sent -> ack.set(sent[0]));
            } catch (Exception e) {
                ack.set(e);
            }
        }));
        socketA.connect();

        // The conversation is fetched before the text arrives and then polled, so the test expects
        // incoming messages to be added to this same instance.
        EMConversation withA = EMChatManager.getInstance().getConversation("u__" + codeA);
        waitFor(() -> withA.getMsgCount() > 0 && ack.get() != null);
        // The ack value is the failure message, so an exception or an unexpected ack is printed.
        assertTrue(String.valueOf(ack.get()), ack.get() instanceof JSONObject);
        EMMessage received = withA.getLastMessage();
        assertEquals("明天上午九点开会", ((TextMessageBody) received.getBody()).getMessage());
        // The stored message must carry the id the server returned in A's ack.
        assertEquals(((JSONObject) ack.get()).getString("id"), received.getServerMessageId());
        assertEquals(1, withA.getUnreadMsgCount());

        // B answers from the app: stored as sent once the server acknowledges, and A receives it
        EMMessage reply = EMMessage.createSendMessage();
        reply.addBody(new TextMessageBody("收到"));
        reply.setTo("u__" + codeA);
        reply.setConversationChatter("u__" + codeA);
        // The status is read back through getMessage on every poll, not taken from the reply
        // object.
        EMChatManager.getInstance().saveAndSendMessage(reply, false);
        waitFor(() -> toA.get() != null && EMChatManager.getInstance().getMessage(reply.getMsgId()).status
                == EMMessage.Status.SUCCESS);
        EMMessage stored = EMChatManager.getInstance().getMessage(reply.getMsgId());
        assertEquals(EMMessage.Direct.SEND, stored.getDirect());
        assertTrue(stored.getServerMessageId().length() > 0);
        assertEquals("u__" + codeB, toA.get().getJSONObject("from").getString("fullId"));
        // The app's own message id travels to A as clientId.
        assertEquals(reply.getMsgId(), toA.get().getString("clientId"));
        // Two messages: A's text and B's reply.
        assertEquals(2, withA.getMsgCount());
    }

    /** Runs the main looper until the condition holds, failing after WAIT_MS. */
    private static void waitFor(BooleanSupplier condition) {
        // The condition is checked before any idling, so a condition that already holds returns at
        // once; the deadline is checked before each idle round.
        long end = System.currentTimeMillis() + WAIT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Turned into an AssertionError so the caller's lambdas need not declare
                // InterruptedException.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Posts a JSON body and parses the whole response as one JSON object.
     */
    private static JSONObject post(String url, JSONObject body) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // An error status makes getInputStream throw; the "\\A" delimiter makes next() return the
        // whole stream as one token.
        try (InputStream in = http.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return new JSONObject(s.useDelimiter("\\A").next());
        }
    }
}
