// Stand-in for the app's backend (office/chat server): the long connection (Socket.IO v2 / Engine.IO 3).
package stubs.server;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketConfig;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The socket side, served by netty-socketio: "loginv17" signs a socket in with the HTTP session's
 * token and replays what that device has not yet got; "message" stores a chat message and pushes it
 * to the sockets of every recipient; "recallMessage", "updateMsgStatus", "getMsg", "setLastReadTime"
 * and "logout" as the client sends them; services push "event"s through {@link #pushEvent}.
 *
 * Every item a user receives is kept in that user's log; each device (the uuid sent at loginv17) gets
 * its own gap-free sequence of versions over the items meant for it, which is what the client checks
 * and sends back to resume.
 */
final class SocketHub {

    static final String MESSAGES = "CC_MESSAGE";
    private static final int REPLAY_CAP = 500;

    /** One item of a user's log. */
    private static final class Item {
        final Map<String, Object> payload;
        final long time;
        final String originDevice;

        Item(Map<String, Object> payload, long time, String originDevice) {
            this.payload = payload;
            this.time = time;
            this.originDevice = originDevice;
        }
    }

    /** One device of a user: its own numbered copy of the items meant for it. */
    private static final class Device {
        final List<Map<String, Object>> log = new ArrayList<>();
        final Set<UUID> sockets = new LinkedHashSet<>();
        long version;
        long readVersion;
    }

    /** A signed-in socket. */
    private static final class Conn {
        final String user;
        final String device;

        Conn(String user, String device) {
            this.user = user;
            this.device = device;
        }
    }

    private final Accounts accounts;
    private final RecordStore store;
    private final Services services;
    private final SocketIOServer server;
    private final int port;

    private final Map<String, List<Item>> userLogs = new LinkedHashMap<>();
    private final Map<String, Map<String, Device>> devices = new LinkedHashMap<>();
    private final Map<UUID, Conn> conns = new ConcurrentHashMap<>();

    SocketHub(Accounts accounts, RecordStore store, Services services, int port) {
        this.accounts = accounts;
        this.store = store;
        this.services = services;
        this.port = port;
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        SocketConfig socketConfig = new SocketConfig();
        socketConfig.setReuseAddress(true);
        config.setSocketConfig(socketConfig);
        server = new SocketIOServer(config);
        server.addEventListener("loginv17", Map.class, (c, d, a) -> loginV17(c, Json.map(d), a));
        server.addEventListener("message", Map.class, (c, d, a) -> message(c, Json.map(d), a));
        server.addEventListener("recallMessage", Map.class, (c, d, a) -> recall(c, Json.map(d), a));
        server.addEventListener("updateMsgStatus", Map.class, (c, d, a) -> updateMsgStatus(c, Json.map(d), a));
        server.addEventListener("getMsg", Map.class, (c, d, a) -> getMsg(c, Json.map(d), a));
        server.addEventListener("setLastReadTime", Map.class, (c, d, a) -> setLastReadTime(c, Json.map(d), a));
        server.addEventListener("logout", Map.class, (c, d, a) -> logout(c, a));
        server.addDisconnectListener(this::disconnected);
    }

    void start() {
        server.start();
    }

    void stop() {
        server.stop();
    }

    String url() {
        return "http://127.0.0.1:" + port;
    }

    // ------------------------------------------------------------------ sign-in and replay

    private synchronized void loginV17(SocketIOClient client, Map<String, Object> req, AckRequest ack) {
        String user = accounts.sessionUser(Json.str(req.get("token")));
        long now = System.currentTimeMillis();
        if (user == null || !user.equals(Json.str(req.get("userName")))) {
            // an unknown or foreign token: the session is over, the client is sent back to sign in
            ack(ack, map("version", 0, "responseTimeMillis", now, "data", new ArrayList<>()));
            Map<String, Object> datas = map("type", "error", "code", 402, "deviceId", "",
                    "deviceName", "", "message", "登录已失效，请重新登录");
            client.sendEvent("event", map("id", RecordStore.newId(), "version", "-1", "category", "system",
                    "timeMillis", now, "datas", datas));
            return;
        }
        String uuid = Json.str(req.get("uuid"));
        Map<String, Device> mine = devices.computeIfAbsent(user, k -> new LinkedHashMap<>());
        Device device = mine.get(uuid);
        boolean resume = device != null && req.containsKey("version") && !Json.str(req.get("version")).isEmpty();
        List<Map<String, Object>> replay = new ArrayList<>();
        if (resume) {
            long from = Json.num(req.get("version"), 0);
            for (Map<String, Object> item : device.log) {
                if (Json.num(item.get("version"), 0) > from) {
                    replay.add(Json.copy(item));
                }
            }
        } else {
            // a device seen for the first time (or without a stored version) starts a new sequence
            // with what the user got after the client's last sign-in time, the messages it sent
            // itself too (without a stored version it holds none of them)
            Device fresh = new Device();
            if (device != null) {
                fresh.sockets.addAll(device.sockets);
            }
            device = fresh;
            mine.put(uuid, device);
            long since = Json.num(req.get("startTimeMillis"), 0);
            List<Item> items = userLogs.getOrDefault(user, new ArrayList<>());
            int first = Math.max(0, items.size() - REPLAY_CAP);
            for (Item item : items.subList(first, items.size())) {
                if (item.time > since && (!uuid.equals(item.originDevice) || "message".equals(item.payload.get("type")))) {
                    Map<String, Object> copy = Json.copy(item.payload);
                    copy.put("version", ++device.version);
                    device.log.add(copy);
                    replay.add(Json.copy(copy));
                }
            }
        }
        ack(ack, map("version", device.version, "responseTimeMillis", now, "data", replay));
        // live pushes start after the ack, so they follow the replay
        Conn old = conns.put(client.getSessionId(), new Conn(user, uuid));
        if (old != null) {
            Device prev = devices.getOrDefault(old.user, new LinkedHashMap<>()).get(old.device);
            if (prev != null) {
                prev.sockets.remove(client.getSessionId());
            }
        }
        device.sockets.add(client.getSessionId());
    }

    private synchronized void setLastReadTime(SocketIOClient client, Map<String, Object> req, AckRequest ack) {
        Conn conn = conns.get(client.getSessionId());
        if (conn != null) {
            Device device = devices.get(conn.user).get(conn.device);
            if (device != null) {
                device.readVersion = Math.max(device.readVersion, Json.num(req.get("version"), 0));
            }
        }
        ack(ack, new LinkedHashMap<>());
    }

    private synchronized void logout(SocketIOClient client, AckRequest ack) {
        detach(client.getSessionId());
        ack(ack, map("responseTimeMillis", System.currentTimeMillis()));
    }

    private synchronized void disconnected(SocketIOClient client) {
        detach(client.getSessionId());
    }

    private void detach(UUID socket) {
        Conn conn = conns.remove(socket);
        if (conn != null) {
            Device device = devices.getOrDefault(conn.user, new LinkedHashMap<>()).get(conn.device);
            if (device != null) {
                device.sockets.remove(socket);
            }
        }
    }

    // ------------------------------------------------------------------ messages

    private synchronized void message(SocketIOClient client, Map<String, Object> req, AckRequest ack) {
        Conn conn = conns.get(client.getSessionId());
        if (conn == null) {
            ack(ack, map("error", "not signed in"));
            return;
        }
        String clientId = Json.str(req.get("clientId"));
        if (!clientId.isEmpty()) {
            Map<String, Object> known = sentByClientId(conn.user, clientId);
            if (known != null) {
                // a re-sent message is not delivered twice
                ack(ack, map("id", known.get("ID"), "timeMillis", known.get("TIME_MILLIS")));
                return;
            }
        }
        Map<String, Object> user = accounts.user(conn.user);
        Map<String, Object> to = Json.map(req.get("to"));
        Map<String, Object> from = Json.map(req.get("from"));
        String fromNick = Json.str(from.get("nickName"));
        if (fromNick.isEmpty() && user != null) {
            fromNick = Json.str(user.get("USER_NAME"));
        }
        String fromFull = Ids.full(conn.user, Ids.USER);
        String toFull = Json.str(to.get("fullId"));
        long time = System.currentTimeMillis();

        if (Ids.GROUP.equals(Ids.type(toFull)) && !services.groupMembers(Ids.id(toFull)).contains(conn.user)) {
            ack(ack, map("error", "不是群成员"));
            return;
        }
        List<String> recipients = recipients(conn.user, toFull);
        Map<String, Object> rec = new LinkedHashMap<>();
        rec.put("CLIENT_ID", clientId);
        rec.put("FROM_ID", fromFull);
        rec.put("FROM_NAME", fromNick);
        rec.put("TO_ID", toFull);
        rec.put("TO_NAME", Json.str(to.get("nickName")));
        rec.put("BODY", Json.str(req.get("body")));
        rec.put("AT", Json.str(req.get("at")));
        rec.put("BODY_TYPE", Json.str(req.get("bodyType")));
        rec.put("TIME_MILLIS", time);
        rec.put("RECIPIENTS", recipients);
        List<String> unread = new ArrayList<>(recipients);
        unread.remove(conn.user);
        rec.put("UNREAD_USERS", unread);
        Map<String, Object> saved = store.upsert(MESSAGES, "ID", null, rec, conn.user);
        ack(ack, map("id", saved.get("ID"), "timeMillis", time));
        deliverMessage(saved, conn.device, false);
    }

    /** A text message an app's backend (an official account) sends a user: from the app's full id, to that user alone. */
    synchronized void sendAppText(String appId, String appName, String toUser, String text) {
        sendAppMessage(appId, appName, toUser, "text", text);
    }

    /** An app's backend sends the user a message of this body type (news_richtextlist ...). */
    synchronized void sendAppMessage(String appId, String appName, String toUser, String bodyType, String body) {
        Map<String, Object> rec = new LinkedHashMap<>();
        rec.put("CLIENT_ID", RecordStore.newId());
        rec.put("FROM_ID", Ids.full(appId, Ids.APP));
        rec.put("FROM_NAME", appName);
        rec.put("TO_ID", Ids.full(toUser, Ids.USER));
        rec.put("BODY", body);
        rec.put("AT", "");
        rec.put("BODY_TYPE", bodyType);
        rec.put("TIME_MILLIS", System.currentTimeMillis());
        rec.put("RECIPIENTS", new ArrayList<>(Collections.singletonList(toUser)));
        rec.put("UNREAD_USERS", new ArrayList<>(Collections.singletonList(toUser)));
        deliverMessage(store.upsert(MESSAGES, "ID", null, rec, null), null, false);
    }

    /** The users a message to that full id reaches: the group's members, or the peer and the sender. */
    private List<String> recipients(String sender, String toFull) {
        List<String> out = new ArrayList<>();
        String type = Ids.type(toFull);
        if (Ids.GROUP.equals(type)) {
            out.addAll(services.groupMembers(Ids.id(toFull)));
            if (!out.contains(sender)) {
                out.add(sender);
            }
        } else if (Ids.USER.equals(type)) {
            out.add(Ids.id(toFull));
            if (!out.contains(sender)) {
                out.add(sender);
            }
        } else {
            out.add(sender);
        }
        return out;
    }

    /** Pushes the stored message to each recipient; a recalled one goes out with its system body. */
    private void deliverMessage(Map<String, Object> rec, String senderDevice, boolean recalled) {
        String sender = Json.str(rec.get("S_USER"));
        String fromFull = Json.str(rec.get("FROM_ID"));
        String toFull = Json.str(rec.get("TO_ID"));
        boolean group = Ids.GROUP.equals(Ids.type(toFull));
        for (Object r : Json.list(rec.get("RECIPIENTS"))) {
            String user = Json.str(r);
            boolean self = user.equals(sender);
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("type", "message");
            item.put("id", rec.get("ID"));
            item.put("clientId", rec.get("CLIENT_ID"));
            item.put("timeMillis", rec.get("TIME_MILLIS"));
            item.put("from", map("fullId", fromFull, "nickName", rec.get("FROM_NAME")));
            item.put("to", map("fullId", toFull, "nickName", rec.get("TO_NAME")));
            // the conversation as the receiver sees it
            item.put("contact", map("fullId", group || self ? toFull : fromFull));
            String body = Json.str(rec.get("BODY"));
            String bodyType = Json.str(rec.get("BODY_TYPE"));
            if (recalled) {
                String text = self ? "你撤回了一条消息" : Json.str(rec.get("FROM_NAME")) + "撤回了一条消息";
                body = Json.write(map("type", "system", "text", text));
                bodyType = "system";
            }
            item.put("body", body);
            item.put("at", rec.get("AT"));
            item.put("bodyType", bodyType);
            if (!self && !recalled) {
                item.put("notification", map("content", rec.get("FROM_NAME") + ":" + digest(bodyType, body)));
            }
            deliver(user, item, self ? senderDevice : null);
        }
    }

    private static String digest(String bodyType, String body) {
        if ("text".equals(bodyType) || bodyType.isEmpty()) {
            Map<String, Object> b = Json.map(body);
            return b.isEmpty() ? body : Json.str(b.get("text"));
        }
        return "[" + bodyType + "]";
    }

    private synchronized void recall(SocketIOClient client, Map<String, Object> req, AckRequest ack) {
        Conn conn = conns.get(client.getSessionId());
        Map<String, Object> rec = store.get(MESSAGES, Json.str(req.get("id")));
        if (conn == null || rec == null || !conn.user.equals(rec.get("S_USER"))) {
            ack(ack, map("error", "message not found"));
            return;
        }
        Map<String, Object> changed = store.upsert(MESSAGES, "ID", Json.str(rec.get("ID")), map("RECALLED", 1), conn.user);
        ack(ack, map("responseTimeMillis", System.currentTimeMillis()));
        deliverMessage(changed, conn.device, true);
    }

    private synchronized void getMsg(SocketIOClient client, Map<String, Object> req, AckRequest ack) {
        Conn conn = conns.get(client.getSessionId());
        Map<String, Object> known = conn == null ? null : sentByClientId(conn.user, Json.str(req.get("clientId")));
        if (known == null) {
            ack(ack, new LinkedHashMap<>());
        } else {
            ack(ack, map("id", known.get("ID"), "timeMillis", known.get("TIME_MILLIS")));
        }
    }

    /** Read receipts: the reader leaves each message's unread list and the sender is told the count left. */
    private synchronized void updateMsgStatus(SocketIOClient client, Map<String, Object> req, AckRequest ack) {
        Conn conn = conns.get(client.getSessionId());
        String ids = Json.str(req.get("messages"));
        if (conn != null) {
            for (Object id : Json.list(ids)) {
                Map<String, Object> rec = store.get(MESSAGES, Json.str(id));
                if (rec == null) {
                    continue;
                }
                List<Object> unread = Json.list(rec.get("UNREAD_USERS"));
                if (!unread.remove(conn.user)) {
                    continue;
                }
                store.upsert(MESSAGES, "ID", Json.str(id), map("UNREAD_USERS", unread), null);
                String toFull = Json.str(rec.get("TO_ID"));
                Map<String, Object> datas = map("msgId", rec.get("ID"), "unreadCount", unread.size());
                if (Ids.GROUP.equals(Ids.type(toFull))) {
                    datas.put("groupFullId", toFull);
                }
                pushEvent(Json.str(rec.get("S_USER")), "updateStatus", datas, conn.user, null);
            }
        }
        ack(ack, map("messages", ids));
    }

    private Map<String, Object> sentByClientId(String user, String clientId) {
        if (clientId == null || clientId.isEmpty()) {
            return null;
        }
        List<Map<String, Object>> found = store.find(MESSAGES,
                r -> user.equals(r.get("S_USER")) && clientId.equals(r.get("CLIENT_ID")));
        return found.isEmpty() ? null : found.get(0);
    }

    // ------------------------------------------------------------------ delivery

    /** Sends a server event of that category to every device of the user (but the origin device). */
    synchronized void pushEvent(String user, String category, Map<String, Object> datas, String fromUser, String originDevice) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("type", "event");
        item.put("id", RecordStore.newId());
        item.put("category", category);
        item.put("timeMillis", System.currentTimeMillis());
        if (fromUser != null) {
            item.put("from", map("id", fromUser, "fullId", Ids.full(fromUser, Ids.USER)));
        }
        item.put("datas", datas);
        deliver(user, item, originDevice);
    }

    /**
     * Logs the item for the user and gives each of the user's devices (but the origin device) the
     * next version of its own sequence, pushing it at once to that device's signed-in sockets.
     */
    private void deliver(String user, Map<String, Object> item, String originDevice) {
        long time = Json.num(item.get("timeMillis"), System.currentTimeMillis());
        userLogs.computeIfAbsent(user, k -> new ArrayList<>()).add(new Item(Json.copy(item), time, originDevice));
        for (Map.Entry<String, Device> e : devices.getOrDefault(user, new LinkedHashMap<>()).entrySet()) {
            if (e.getKey().equals(originDevice)) {
                continue;
            }
            Device device = e.getValue();
            Map<String, Object> copy = Json.copy(item);
            copy.put("version", ++device.version);
            device.log.add(copy);
            String event = "message".equals(item.get("type")) ? "message" : "event";
            for (UUID socket : device.sockets) {
                SocketIOClient client = server.getClient(socket);
                if (client != null) {
                    client.sendEvent(event, Json.copy(copy));
                }
            }
        }
    }

    private static void ack(AckRequest ack, Map<String, Object> data) {
        if (ack.isAckRequested()) {
            ack.sendAckData(data);
        }
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put(String.valueOf(kv[i]), kv[i + 1]);
        }
        return m;
    }
}
