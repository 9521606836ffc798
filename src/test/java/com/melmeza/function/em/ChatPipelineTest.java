/*
 * Runs the chat message pipeline end to end under Robolectric, against app singletons whose state
 * carries over from one test to the next. setUp points the app utilities at the Robolectric
 * application and main looper, empties the database, marks the one-time migrations as done, starts
 * the SDK helper and writes a signed-in user into the model. Incoming messages are built as Beans
 * from JSON and pushed through LongConnection.onMessage, while outgoing ones come from textToLisi.
 * Each test then checks the cached conversation, the rows read back through ConversationDao and
 * MessageDao, and the broadcasts the application recorded. Two tests fetch private socket
 * listeners from the LongConnection singleton by reflection and call them directly, in place of a
 * live socket.
 */
package com.melmeza.function.em;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.db.DbOpenHelper;
import com.melmeza.base.db.HXSDKModel;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.services.ServiceContext;
import com.melmeza.base.utils.EchatAppUtil;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.function.body.SystemMessageBody;
import com.melmeza.function.body.TextMessageBody;
import com.melmeza.function.dao.ConversationDao;
import com.melmeza.function.dao.MessageDao;
import com.melmeza.function.eventlistener.LongConnection;
import com.melmeza.function.groups.EMGroup;
import com.melmeza.function.eventlistener.listener.UpdateMsgStatusLIstener;
import com.melmeza.function.services.UserLoginInfo;


import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.melmeza.cochat.AppHost;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat message pipeline: a message from the long connection into its conversation and the
 * database, a text message sent out and stored with its state, read-status events on the stored
 * messages, and the two tables behind it.
 * Signed in as zhangsan the way a login leaves the app (user code, token and user in the model).
 */
@RunWith(AppHost.class)
public class ChatPipelineTest {

    /**
     * ME is the bare user code saved in the model, and ME_FULL is its "u__" form used in from/to
     * fullIds, so the two must change together. LISI is the peer's full id, and conversations with
     * the peer are looked up under it.
     */
    private static final String ME = "zhangsan";
    private static final String ME_FULL = "u__" + ME;
    private static final String LISI = "u__lisi";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        EchatAppUtil.setContext(app);
        EchatAppUtil.setHandler(new Handler(Looper.getMainLooper()));
        ServiceContext.initBaseInfo(app);
        // Deleting the database gives each test empty conversation and message tables, which the
        // exact row counts asserted below depend on.
        DbOpenHelper.deleteDatabase();
        KeyValueMgr.init();
        // an install whose one-time migrations have run
        KeyValueMgr.saveValue(UrgentMgr.URGENT_METHOD_VERSION, 1L);
        new DemoHXSDKHelper().onInit(app);

        EMSessionManager.getInstance().clearLoginInfo();
        UserLoginInfo me = new UserLoginInfo();
        me.setCode(ME);
        me.setName("张三");
        HXSDKModel model = DemoHXSDKHelper.getInstance().getModel();
        model.saveUserCode(ME);
        model.saveToken("token-1");
        model.saveUserBean(me.toString());
        // Drops conversations cached in memory by an earlier test, matching the emptied tables.
        EMConversationManager.getInstance().clear();
    }

    /** A message as the socket's "message" event delivers it to LongConnection.onMessage. */
    private static Bean received(String id, long time, String body) throws JSONException {
        // contact carries Lisi's full id, and the tests then find the conversation under that same
        // id. body is the raw string: plain text reads back as a TextMessageBody, and a JSON
        // object with type "system" reads back as a SystemMessageBody.
        return JsonUtils.toBean(new JSONObject()
                .put("id", id).put("version", "-1").put("timeMillis", time)
                .put("from", new JSONObject().put("fullId", LISI).put("nickName", "李四"))
                .put("to", new JSONObject().put("fullId", ME_FULL).put("nickName", "张三"))
                .put("contact", new JSONObject().put("fullId", LISI))
                .put("body", body));
    }

    @Test
    public void receivedMessageIsStoredInItsConversationAndUnreadUntilRead() throws Exception {
        // Two different server ids with rising times, so srv-2 becomes the last message.
        LongConnection.getInstance().onMessage(received("srv-1", 1_000_000L, "下午开会"));
        LongConnection.getInstance().onMessage(received("srv-2", 2_000_000L, "三楼会议室"));

        EMConversation conversation = EMChatManager.getInstance().getConversation(LISI);
        assertEquals(2, conversation.getUnreadMsgCount());
        EMMessage last = conversation.getLastMessage();
        assertEquals("三楼会议室", ((TextMessageBody) last.getBody()).getMessage());
        assertEquals(EMMessage.Direct.RECEIVE, last.getDirect());
        assertEquals(EMMessage.Status.SUCCESS, last.status);
        // The newest recorded broadcast must be the new-message action with the sender in its
        // "from" extra.
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent newMessage = broadcasts.get(broadcasts.size() - 1);
        assertEquals(EMChatManager.getInstance().getNewMessageBroadcastAction(), newMessage.getAction());
        assertEquals(LISI, newMessage.getStringExtra("from"));

        // the first message again, recalled: it replaces the stored one and is nothing new
        LongConnection.getInstance().onMessage(received("srv-1", 1_000_000L,
                new JSONObject().put("type", "system").put("text", "李四撤回了一条消息").toString()));
        // Reusing id srv-1 leaves the count at 2 and the unread count unchanged. Index 0 is the
        // older message at 1_000_000, now holding the system body.
        assertEquals(2, conversation.getMsgCount());
        assertEquals(2, conversation.getUnreadMsgCount());
        assertTrue(conversation.getMessage(0).getBody() instanceof SystemMessageBody);

        // after a restart the conversation comes back from the database
        EMConversationManager.getInstance().clear();
        EMConversationManager.getInstance().loadAllConversations();
        EMConversation reloaded = EMChatManager.getInstance().getConversation(LISI);
        // assertNotSame proves that the reloaded conversation was rebuilt from stored rows and is
        // not the old cached object.
        assertNotSame(conversation, reloaded);
        assertEquals(2, reloaded.getUnreadMsgCount());
        assertEquals("srv-2", reloaded.getLastMessage().getServerMessageId());
        assertTrue(reloaded.getMessage(0).getBody() instanceof SystemMessageBody);
        assertTrue(EMConversationUtils.loadConversationsWithRecentChat().contains(reloaded));

        // After the cache is cleared again, getConversation has to rebuild the conversation from
        // storage. The zero count and the read flag therefore show that the reset was written
        // through to the database.
        reloaded.resetUnreadMsgCount();
        EMConversationManager.getInstance().clear();
        EMConversation read = EMChatManager.getInstance().getConversation(LISI);
        assertEquals(0, read.getUnreadMsgCount());
        assertTrue(read.getLastMessage().isRead());
    }

    @Test
    public void textSentWithoutConnectionIsStoredAsFailed() throws Exception {
        EMMessage offline = textToLisi("在吗");
        // The test environment opens no connection, so sending fails. The failed state is set on
        // the object and is also stored in its row, which is read back by id.
        EMChatManager.getInstance().saveAndSendMessage(offline, false);
        assertEquals(EMMessage.Status.FAIL, offline.status);
        assertEquals(EMMessage.Status.FAIL, EMChatManager.getInstance().getMessage(offline.getMsgId()).status);
    }

    @Test
    public void conversationAndMessageRowsRoundTrip() throws Exception {
        ConversationDao conversations = new ConversationDao();
        EMConversation user = new EMConversation(LISI);
        user.setNickname("李四");
        conversations.saveConversation(user);
        // The pause gives the group a later save time. The list is expected newest first, so
        // g__dev comes back at index 0.
        Thread.sleep(5);
        EMConversation group = new EMConversation("g__dev");
        group.setNickname("研发组");
        group.setUnreadMsgCount(3);
        group.setDraft("明天见");
        conversations.saveConversation(group);
        // an update never creates a row
        conversations.updateConversation(new EMConversation("u__nobody"));

        List<EMConversation> list = conversations.getConversationList();
        assertEquals(2, list.size());
        assertEquals("g__dev", list.get(0).getCode());
        assertEquals("研发组", list.get(0).getNickname());
        assertEquals("明天见", list.get(0).getDraft());
        // The stored count of 3 plus 2 gives 5, read back from the table.
        conversations.incrementUnreadMsgCount("g__dev", 2);
        assertEquals(5, conversations.getConversation("g__dev").getUnreadMsgCount());
        assertNull(conversations.getConversation("u__nobody"));

        MessageDao messages = new MessageDao(app);
        List<String> ids = new ArrayList<String>();
        // Saves three messages at times 1000, 2000 and 3000 with server ids s1000, s2000 and
        // s3000, collecting their local ids in that order.
        for (long time = 1000; time <= 3000; time += 1000) {
            EMMessage m = textToLisi("第" + time + "条");
            m.setMsgTime(time);
            m.setServerMessageId("s" + time);
            messages.saveMessage(m);
            ids.add(m.getMsgId());
        }
        // A bound of 0 returns the newest two, in ascending time order, so ids 1 and 2. A bound of
        // 2000 returns only the rows older than it, which is ids 0.
        List<EMMessage> latest = messages.getMessageList(LISI, 0L, 2);
        assertEquals(ids.subList(1, 3), messageIds(latest));
        assertEquals(ids.subList(0, 1), messageIds(messages.getMessageList(LISI, 2000L, 20)));
        assertEquals(ids.get(2), messages.getMessageFromServerId("s3000").getMsgId());
        assertEquals(EMMessage.Status.SUCCESS, messages.getMessage(ids.get(0)).status);
        // Marks every message in the conversation with Lisi as read, so ids[1] reads back as read
        // too.
        messages.setMessageIsRead(LISI, true);
        assertTrue(messages.getMessage(ids.get(1)).isRead());
        messages.clearAll(LISI);
        assertTrue(messages.getMessageList(LISI).isEmpty());
    }

    /** A group's alerts switched off through its setter read as off, as the details screen's 2 does. */
    @Test
    public void groupBlockedThroughItsSetterNoLongerAlerts() {
        // Only the group code is set; the alert flag is then driven purely through setMsgBlocked.
        EMGroup group = new EMGroup(new Bean().set(EMGroup.GROUP_CODE, "dev"));
        group.setMsgBlocked(true);
        assertFalse(group.isMsgAlert());
        group.setMsgBlocked(false);
        assertTrue(group.isMsgAlert());
        // EMGroupMe is built from an empty Bean and must follow the same rule, blocked meaning no
        // alert.
        EMGroupMe mine = new EMGroupMe(new Bean());
        mine.setMsgBlocked(true);
        assertFalse(mine.isMsgAlert());
    }

    /** A long connection that fails reaches the SDK helper's disconnect handler. */
    @Test
    public void failedConnectionReachesTheHelpersDisconnectHandler() throws Exception {
        final List<Integer> errors = new ArrayList<Integer>();
        // The anonymous subclass records each error code it is given. Calling onInit registers it,
        // so the connection's error listener reaches this override.
        new DemoHXSDKHelper() {
            @Override
            protected void onConnectionDisconnected(int error) {
                errors.add(error);
            }
        }.onInit(app);
        java.lang.reflect.Field field = LongConnection.class.getDeclaredField("onConnectError");
        field.setAccessible(true);
        ((io.socket.emitter.Emitter.Listener) field.get(LongConnection.getInstance())).call();
        assertEquals(java.util.Arrays.asList(-1013), errors);
    }

    /** updateStatus events as the socket's "event" channel hands them to LongConnection. */
    @Test
    public void readStatusEventsLowerTheStoredUnreadCounts() throws Exception {
        java.lang.reflect.Field field = LongConnection.class.getDeclaredField("onNewEvent");
        field.setAccessible(true);
        io.socket.emitter.Emitter.Listener events = (io.socket.emitter.Emitter.Listener) field.get(LongConnection.getInstance());
        // toGroup is built as a message to Lisi and then moved into the g__dev conversation with 4
        // unread. addMessage puts it into the cached conversation and also into its stored row,
        // which is read back below.
        EMMessage toGroup = textToLisi("请确认");
        toGroup.setConversationChatter("g__dev");
        toGroup.setServerMessageId("s-g");
        toGroup.setUnread_count(4);
        EMChatManager.getInstance().getConversation("g__dev").addMessage(toGroup, false);
        EMMessage toLisi = textToLisi("收到吗");
        toLisi.setServerMessageId("s-u");
        new MessageDao(app).saveMessage(toLisi); // stored, not loaded in a conversation

        // The reader is ME on a group message, and the count drops from 4 to 2 both on the cached
        // object and in its row.
        events.call(status("e1", "s-g", 2, ME, "g__dev"));
        assertEquals(2, toGroup.getUnread_count());
        assertEquals(2, new MessageDao(app).getMessage(toGroup.getMsgId()).getUnread_count());
        events.call(status("e2", "s-g", 3, "lisi", "g__dev")); // a count never goes back up
        assertEquals(2, toGroup.getUnread_count());
        // toLisi starts with an unread count of 1. This receipt leaves it at 1 because the reader
        // is the signed-in user on a one-to-one message.
        events.call(status("e3", "s-u", 0, ME, null)); // my own other device's receipt is dropped
        assertEquals(1, new MessageDao(app).getMessage(toLisi.getMsgId()).getUnread_count());
        // The same message read by Lisi goes to 0.
        events.call(status("e4", "s-u", 0, "lisi", null));
        assertEquals(0, new MessageDao(app).getMessage(toLisi.getMsgId()).getUnread_count());

        // The status broadcast is delivered through the main looper. The loop idles it in 20 ms
        // slices, for up to 5 s, until the newest broadcast is a status update, whose chatter must
        // be Lisi.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            Intent last = sent.isEmpty() ? new Intent() : sent.get(sent.size() - 1);
            if (UpdateMsgStatusLIstener.ACTION_UPDATE_MSG_STATUS.equals(last.getAction())) {
                assertEquals(LISI, last.getStringExtra("chatter"));
                return;
            }
        }
        throw new AssertionError("no status broadcast");
    }

    private static JSONObject status(String id, String msgId, int unread, String reader, String group) throws JSONException {
        // putOpt leaves out groupFullId when group is null, which is how one-to-one events differ
        // from group events. The reader's fullId is formed with the same "u__" prefix as ME_FULL.
        return new JSONObject().put("id", id).put("version", "-1").put("category", UpdateMsgStatusLIstener.EVENT_NAME)
                .put("from", new JSONObject().put("id", reader).put("fullId", "u__" + reader))
                .put("datas", new JSONObject().put("msgId", msgId).put("unreadCount", unread).putOpt("groupFullId", group));
    }

    /**
     * Builds an outgoing text message whose recipient and conversation are both Lisi. Callers may
     * move it to another conversation afterwards, as the read-status test does.
     */
    private static EMMessage textToLisi(String text) {
        EMMessage message = EMMessage.createSendMessage();
        message.addBody(new TextMessageBody(text));
        message.setTo(LISI);
        message.setConversationChatter(LISI);
        return message;
    }

    /**
     * Local ids keep the list order, so comparing them checks both membership and ordering.
     */
    private static List<String> messageIds(List<EMMessage> list) {
        List<String> ids = new ArrayList<String>();
        for (EMMessage m : list) {
            ids.add(m.getMsgId());
        }
        return ids;
    }
}
