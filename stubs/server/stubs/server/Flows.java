// Stand-in for the office system's to-do centre and flow centre (area: flows): the calls the app makes at
// {base}todocenter/api/getTodoList|getAlreadyList, <app URL>getRemind|saveRemind and <flow app URL>getMenu|
// getCommFlow|delCommFlow, answered from the record store.
package stubs.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * To-do items are records of {@link #TODOS}: uid (the assignee's user code), todoCatalog (1 to do, 2 to read),
 * todoTitle, sendUserCode/sendUserName (who started the flow), todoSendTime, todoFinish (1 when handled).
 * Reminder settings are records of {@link #REMIND} per user; flow-centre menus are records of {@link #MENUS}
 * (menuParent "" for a category) and a user's frequent flows records of {@link #COMMON}.
 */
final class Flows {

    static final String TODOS = "SY_COMM_TODO";
    static final String REMIND = "SY_COMM_TODO_REMIND";
    static final String MENUS = "FLOW_MENU";
    static final String COMMON = "FLOW_COMM";
    private static final List<String> CALLS = Arrays.asList("getTodoList", "getAlreadyList", "getRemind", "saveRemind",
            "getMenu", "getCommFlow", "delCommFlow");
    private static final List<String> SWITCHES = Arrays.asList("todoNewMsg", "todoExpedite", "todoDue", "todoUrgency",
            "todoStart", "todoPass", "todoByExpedite");

    private final RecordStore store;
    private final Accounts accounts;
    private SocketHub hub;

    Flows(RecordStore store, Accounts accounts) {
        this.store = store;
        this.accounts = accounts;
    }

    void setHub(SocketHub hub) {
        this.hub = hub;
    }

    /** Whether the path's last segment is one of this area's calls. */
    static boolean handles(String last) {
        return CALLS.contains(last);
    }

    Services.Answer call(String act, Map<String, Object> params, Services.Caller c) {
        Map<String, Object> data = Json.map(Json.parse(Json.str(params.get("data"))));
        Map<String, Object> req = Json.map(data.get("reqData"));
        String user = req.containsKey("uid") ? Json.str(req.get("uid")) : c.user;
        Object out;
        switch (act) {
            case "getTodoList":
                out = page(todos(user, (int) Json.num(req.get("todoCatalog"), 1), false, req), req);
                break;
            case "getAlreadyList":
                int catalog = (int) Json.num(req.get("todoCatalog"), 1);
                boolean started = Json.num(req.get("isStart"), 0) == 1;
                out = page(started ? find(r -> user.equals(r.get("sendUserCode")) && catalog == Json.num(r.get("todoCatalog"), 1))
                        : todos(user, catalog, true, req), req);
                break;
            case "getRemind":
                out = SocketHub.map("list", Json.write(remind(user)));
                break;
            case "saveRemind":
                Map<String, Object> fields = new LinkedHashMap<>();
                for (String key : SWITCHES) {
                    if (req.containsKey(key)) {
                        fields.put(key, Json.num(req.get(key), 1));
                    }
                }
                store.upsert(REMIND, "uid", user, fields, c.user);
                out = SocketHub.map("list", Json.write(remind(user)));
                break;
            case "getMenu":
                out = SocketHub.map("list", menus(Json.str(req.get("menuParent"))));
                break;
            case "getCommFlow":
                out = commonFlows(Json.str(req.get("userCode")));
                break;
            default:
                Map<String, Object> gone = store.delete(COMMON, Json.str(req.get("ID")));
                if (gone == null) {
                    return new Services.Answer().error("流程不存在");
                }
                out = SocketHub.map("ID", gone.get("ID"));
        }
        return new Services.Answer().ok().put("data", Json.write(out));
    }

    /**
     * Sends a to-do item to a user, as the office system does when a flow reaches them: the item is stored and
     * the user's devices get the new count (CC_COMM_TODO, remindType 8 to do, 9 to read), and a reminder
     * (remindType 1) unless the user turned new-item reminders off.
     */
    Map<String, Object> send(String fromUser, String toUser, Map<String, Object> fields) {
        Map<String, Object> from = accounts.user(fromUser);
        Map<String, Object> to = accounts.user(toUser);
        Map<String, Object> rec = new LinkedHashMap<>(fields);
        rec.put("uid", toUser);
        rec.put("sendUserCode", fromUser);
        rec.put("sendUserName", from == null ? "" : from.get("USER_NAME"));
        rec.put("sendDeptName", from == null ? "" : from.get("DEPT_NAME"));
        rec.put("doneUserCode", toUser);
        rec.put("doneUserName", to == null ? "" : to.get("USER_NAME"));
        rec.putIfAbsent("todoCatalog", 1);
        rec.putIfAbsent("todoSendTime", RecordStore.now().substring(0, 19));
        rec.put("todoFinish", 0);
        Map<String, Object> saved = store.upsert(TODOS, "todoId", null, rec, fromUser);
        pushCount(toUser, (int) Json.num(saved.get("todoCatalog"), 1));
        if (Json.num(remind(toUser).get("todoNewMsg"), 1) != 2) {
            hub.pushEvent(toUser, "CC_COMM_TODO", SocketHub.map("remindType", 1, "remindId", saved.get("todoId"),
                    "remindHeader", "新待办", "remindTitle", saved.get("todoTitle"), "remindTime", saved.get("todoSendTime"),
                    "fromUserCode", fromUser, "fromUserName", rec.get("sendUserName"), "doneUserCode", toUser,
                    "doneUserName", rec.get("doneUserName"), "remindContent", saved.get("todoTitle")), fromUser, null);
        }
        return saved;
    }

    /** The item is handled: it leaves the assignee's open list for the finished one, and the count goes out again. */
    Map<String, Object> finish(String todoId) {
        Map<String, Object> rec = store.get(TODOS, todoId);
        if (rec == null) {
            return null;
        }
        Map<String, Object> saved = store.upsert(TODOS, "todoId", todoId,
                SocketHub.map("todoFinish", 1, "todoDoneTime", RecordStore.now().substring(0, 19)), null);
        pushCount(Json.str(rec.get("uid")), (int) Json.num(rec.get("todoCatalog"), 1));
        return saved;
    }

    private void pushCount(String user, int catalog) {
        hub.pushEvent(user, "CC_COMM_TODO", SocketHub.map("remindType", catalog == 2 ? 9 : 8,
                "todoCount", String.valueOf(todos(user, catalog, false, new LinkedHashMap<>()).size())), null, null);
    }

    private List<Map<String, Object>> find(Predicate<Map<String, Object>> filter) {
        List<Map<String, Object>> list = store.find(TODOS, filter);
        list.sort(Comparator.comparing((Map<String, Object> r) -> Json.str(r.get("todoSendTime"))).reversed());
        return list;
    }

    /** A user's open (or finished) items of the catalog, of the apps asked for when an item names its app. */
    private List<Map<String, Object>> todos(String user, int catalog, boolean finished, Map<String, Object> req) {
        List<String> apps = Arrays.asList(Json.str(Json.map(req.get("whereInfo")).get("appCode")).split(","));
        return find(r -> user.equals(r.get("uid")) && catalog == Json.num(r.get("todoCatalog"), 1)
                && finished == (Json.num(r.get("todoFinish"), 0) == 1)
                && (Json.str(r.get("appCode")).isEmpty() || apps.contains(Json.str(r.get("appCode")))));
    }

    private static Map<String, Object> page(List<Map<String, Object>> all, Map<String, Object> req) {
        Map<String, Object> info = Json.map(req.get("pageInfo"));
        int size = (int) Math.max(1, Json.num(info.get("pageCount"), 10));
        int page = (int) Math.max(1, Json.num(info.get("newPage"), 1));
        int pages = Math.max(1, (all.size() + size - 1) / size);
        List<Map<String, Object>> list = all.subList(Math.min(all.size(), (page - 1) * size), Math.min(all.size(), page * size));
        return SocketHub.map("list", new ArrayList<>(list), "count", all.size(),
                "pageInfo", SocketHub.map("newPage", String.valueOf(page), "totalPage", String.valueOf(pages)));
    }

    /** A user's reminder switches: 1 on, 2 off; on unless saved off. */
    private Map<String, Object> remind(String user) {
        Map<String, Object> saved = store.get(REMIND, user);
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : SWITCHES) {
            out.put(key, saved == null ? 1 : Json.num(saved.get(key), 1));
        }
        return out;
    }

    /** The menus under a parent, in their order; a category counts the flows under it. */
    private List<Map<String, Object>> menus(String parent) {
        List<Map<String, Object>> list = store.find(MENUS, r -> parent.equals(Json.str(r.get("menuParent"))));
        list.sort(Comparator.comparing(r -> Json.num(r.get("order"), 0)));
        for (Map<String, Object> m : list) {
            m.put("menuCount", store.find(MENUS, r -> Json.str(m.get("id")).equals(Json.str(r.get("menuParent")))).size());
        }
        return list;
    }

    /** The flow centre's counters: flows the user started, items that passed them, the share finished, frequent flows. */
    private Map<String, Object> commonFlows(String user) {
        List<Map<String, Object>> started = find(r -> user.equals(r.get("sendUserCode")));
        List<Map<String, Object>> passed = find(r -> user.equals(r.get("uid")));
        long done = started.stream().filter(r -> Json.num(r.get("todoFinish"), 0) == 1).count();
        return SocketHub.map("start", String.valueOf(started.size()), "pass", String.valueOf(passed.size()),
                "finish", started.isEmpty() ? "0" : String.valueOf(done * 100 / started.size()),
                "list", store.find(COMMON, r -> user.equals(Json.str(r.get("USER_CODE")))));
    }
}
