// Stand-in for the backend's voice/video conference service (CC_OPEN_VIDEO_CONFERENCE_SERV): it keeps
// the rooms and their members' states and tells each member of a change with a VideoConferenceEvent
// (EventCode 2: an invitation, 1: the room changed). No media flows: there is no media server behind
// server_url, only this record of who is called, in, out, busy or gone.
package stubs.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

final class Conferences {
    static final String TABLE = "CC_OPEN_VIDEO_CONFERENCE";
    static final List<String> ACTS = Arrays.asList("getP2PServer", "createP2PCall", "createConference", "getConference",
            "acceptConference", "refuseConference", "setBusy", "quitP2PCall", "quitConference", "offConference");
    /** USER_STATE: called, in the room, refused, left, busy. */
    private static final int CALLED = 1, JOINED = 2, REFUSED = 3, LEFT = 4, BUSY = 5;
    /** ERROR_CODE: the room has ended, the caller is not in it. */
    private static final int ENDED = 2, NOT_IN = 4;

    private final Accounts accounts;
    private final RecordStore store;
    private final Supplier<SocketHub> hub;

    Conferences(Accounts accounts, RecordStore store, Supplier<SocketHub> hub) {
        this.accounts = accounts;
        this.store = store;
        this.hub = hub;
    }

    Services.Answer call(String act, Map<String, Object> p, Services.Caller c) {
        switch (act) {
            case "getP2PServer":
                return new Services.Answer().ok().put("_DATA_", SocketHub.map("server_url", hub.get().url()));
            case "createP2PCall":
                return create(c.user, Json.str(p.get("userID")), (int) Json.num(p.get("p2pType"), 3));
            case "createConference":
                return create(c.user, Json.str(p.get("userIDs")), (int) Json.num(p.get("conferenceType"), 1));
            default:
                break;
        }
        String id = Json.str(p.get("conferenceID"));
        Map<String, Object> room = store.get(TABLE, id);
        if (room == null || Boolean.TRUE.equals(room.get("ENDED"))) {
            return error(ENDED);
        }
        Map<String, Object> me = member(room, c.user);
        if (me == null) {
            return error(NOT_IN);
        }
        boolean p2p = Json.num(room.get("conferenceType"), 1) >= 3;
        switch (act) {
            case "getConference":
                return new Services.Answer().ok().put("_DATA_", view(room));
            case "acceptConference":
                me.put("USER_STATE", JOINED);
                break;
            case "refuseConference":
                me.put("USER_STATE", REFUSED);
                break;
            case "setBusy":
                me.put("USER_STATE", BUSY);
                break;
            case "quitConference":
                me.put("USER_STATE", LEFT);
                break;
            default: // quitP2PCall, offConference: the room ends for all
                room.put("ENDED", true);
                break;
        }
        if (p2p && !Boolean.TRUE.equals(room.get("ENDED")) && Json.num(me.get("USER_STATE"), 0) != JOINED
                && Json.num(me.get("USER_STATE"), 0) != BUSY) {
            room.put("ENDED", true);
        }
        if (!p2p && joined(room) == 0 && Json.num(me.get("USER_STATE"), 0) == LEFT) {
            room.put("ENDED", true);
        }
        store.upsert(TABLE, "ID", id, room, null);
        notifyOthers(room, c.user, 1);
        return new Services.Answer().ok().put("_DATA_", view(room));
    }

    /** A room with the caller in it and each other user called; each of them gets the invitation. */
    private Services.Answer create(String caller, String userIds, int type) {
        List<Object> users = new ArrayList<>();
        String id = RecordStore.newId();
        Set<String> codes = new LinkedHashSet<>(Arrays.asList(userIds.split(",")));
        codes.remove(caller);
        users.add(user(caller, id, 1, JOINED));
        for (String code : codes) {
            if (accounts.user(code.trim()) != null) {
                users.add(user(code.trim(), id, 0, CALLED));
            }
        }
        if (users.size() < 2) {
            return new Services.Answer().error("系统中没有这个用户").put("_DATA_", SocketHub.map("ERROR_CODE", 3));
        }
        Map<String, Object> room = SocketHub.map("roomId", id, "conferenceType", type, "serverUrl", hub.get().url(),
                "passWord", "", "USERS", users);
        room = store.upsert(TABLE, "ID", id, room, caller);
        notifyOthers(room, caller, 2);
        return new Services.Answer().ok().put("_DATA_", view(room));
    }

    private Map<String, Object> user(String code, String room, int auth, int state) {
        return SocketHub.map("USER_ID", code, "USER_NAME", accounts.user(code).get("USER_NAME"), "CONFERENCE_ID", room,
                "USER_AUTH", auth, "USER_STATE", state, "USER_SPEAKER", 1);
    }

    private static Map<String, Object> member(Map<String, Object> room, String code) {
        for (Object u : (List<?>) room.get("USERS")) {
            if (code.equals(Json.map(u).get("USER_ID"))) {
                @SuppressWarnings("unchecked")
                Map<String, Object> m = (Map<String, Object>) u;
                return m;
            }
        }
        return null;
    }

    private static int joined(Map<String, Object> room) {
        int n = 0;
        for (Object u : (List<?>) room.get("USERS")) {
            n += Json.num(Json.map(u).get("USER_STATE"), 0) == JOINED ? 1 : 0;
        }
        return n;
    }

    /** What the app reads: conference{roomId, conferenceType, serverUrl, passWord} and users. */
    private static Map<String, Object> view(Map<String, Object> room) {
        Map<String, Object> conf = new LinkedHashMap<>();
        for (String k : new String[]{"roomId", "conferenceType", "serverUrl", "passWord"}) {
            conf.put(k, room.get(k));
        }
        return SocketHub.map("conference", conf, "users", room.get("USERS"));
    }

    private void notifyOthers(Map<String, Object> room, String from, int eventCode) {
        for (Object u : (List<?>) room.get("USERS")) {
            String code = Json.str(Json.map(u).get("USER_ID"));
            if (!code.equals(from)) {
                hub.get().pushEvent(code, "VideoConferenceEvent",
                        SocketHub.map("EventCode", eventCode, "ConferenceID", room.get("roomId")), from, null);
            }
        }
    }

    private static Services.Answer error(int code) {
        return new Services.Answer().error(code == ENDED ? "会议已结束" : "用户不在会议中")
                .put("_DATA_", SocketHub.map("ERROR_CODE", code));
    }
}
