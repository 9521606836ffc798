// Stand-in for the app's backend (office/chat server): the app store (CC_APP_APPSTORE) and its comments (CC_APP_BBS).
package stubs.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The store's apps are records a publisher saves through the generic calls ({@code CC_APP_APPSTORE}:
 * APP_NAME, APP_IMG, DESCRIBE, APP_URL, APP_TYPE_ID, APP_SORT, DOWN_TOTAL …; categories in
 * {@code CC_APP_APPSTORE_TYPE}). Per user it keeps the apps put on the workbench (CHANGED), the likes
 * (VOTED, UPVOTE_TOTAL) and the comments with their likes; the apps switched on are among the user's workbench
 * apps ({@link #switchedOn}).
 */
final class AppStore {

    static final String APPS = "CC_APP_APPSTORE";
    static final String COMMENTS = "CC_APP_BBS";
    private static final String CHANGED = "CC_APP_APPSTORE_CHANGED";
    private static final String VOTES = "CC_APP_APPSTORE_VOTE";
    private static final String COMMENT_VOTES = "CC_APP_BBS_VOTE";
    static final List<String> CALLS = Arrays.asList(APPS + ".query", APPS + ".addChanged", APPS + ".addDownNum",
            APPS + ".addUpvote", APPS + ".delUpvote", COMMENTS + ".save", COMMENTS + ".query", COMMENTS + ".addUpvote");

    private final RecordStore store;
    private final Accounts accounts;

    AppStore(RecordStore store, Accounts accounts) {
        this.store = store;
        this.accounts = accounts;
    }

    /**
     * The store apps the user switched on, as the workbench lists them among the user's apps: app definitions
     * in the form the app keeps one when it switches it on (AppCenterManager.insert).
     */
    static List<Object> switchedOn(RecordStore store, String user) {
        List<Object> apps = new ArrayList<>();
        for (Map<String, Object> on : store.find(CHANGED, r -> (user + "_" + Json.str(r.get("APP_ID"))).equals(r.get("ID")))) {
            Map<String, Object> app = store.get(APPS, Json.str(on.get("APP_ID")));
            if (app != null) {
                apps.add(SocketHub.map("APP_ID", app.get("ID"), "APP_CODE", app.get("ID"), "NAME", app.get("APP_NAME"),
                        "ACCESS_URL", app.get("APP_URL"), "IMG", app.get("APP_IMG"), "APP_DESC", app.get("DESCRIBE"),
                        "ACCESS_TYPE", "LINK", "APP_SORT", app.get("APP_SORT")));
            }
        }
        return apps;
    }

    Services.Answer call(String call, Map<String, Object> p, Services.Caller c) {
        Services.Answer ok = new Services.Answer().ok();
        switch (call) {
            case APPS + ".query": {
                List<Map<String, Object>> apps = new ArrayList<>();
                for (Map<String, Object> app : store.all(APPS)) {
                    String id = Json.str(app.get("ID"));
                    app.put("CHANGED", store.get(CHANGED, c.user + "_" + id) == null ? "0" : "1");
                    app.put("VOTED", store.get(VOTES, c.user + "_" + id) == null ? "0" : "1");
                    app.put("UPVOTE_TOTAL", String.valueOf(store.find(VOTES, r -> id.equals(r.get("APP_ID"))).size()));
                    if (!"changed".equals(Json.str(p.get("SCOPE"))) || "1".equals(app.get("CHANGED"))) {
                        apps.add(app);
                    }
                }
                apps.sort(Comparator.comparingLong(r -> Json.num(r.get("APP_SORT"), 0)));
                Services.page(ok, apps, p);
                return ok;
            }
            case APPS + ".addChanged": {
                String id = c.user + "_" + Json.str(p.get("APP_ID"));
                if ("del".equals(Json.str(p.get("TYPE")))) {
                    store.delete(CHANGED, id);
                } else {
                    store.upsert(CHANGED, "ID", id, SocketHub.map("APP_ID", p.get("APP_ID")), c.user);
                }
                return ok.put("_DATA_", new ArrayList<>());
            }
            case APPS + ".addDownNum": {
                Map<String, Object> app = store.get(APPS, Json.str(p.get("id")));
                if (app == null) {
                    return new Services.Answer().error("应用不存在");
                }
                store.upsert(APPS, "ID", Json.str(app.get("ID")), SocketHub.map("DOWN_TOTAL",
                        String.valueOf(Json.num(app.get("DOWN_TOTAL"), 0) + 1)), null);
                return ok.put("_DATA_", new ArrayList<>());
            }
            case APPS + ".addUpvote":
            case COMMENTS + ".addUpvote": {
                boolean app = call.startsWith(APPS);
                String id = Json.str(p.get(app ? "APPID" : "BBSID"));
                store.upsert(app ? VOTES : COMMENT_VOTES, "ID", c.user + "_" + id, SocketHub.map(app ? "APP_ID" : "BBS_ID", id), c.user);
                return ok.put("_DATA_", new ArrayList<>());
            }
            case APPS + ".delUpvote":
                store.delete(VOTES, c.user + "_" + Json.str(p.get("APPID")));
                return ok.put("_DATA_", new ArrayList<>());
            case COMMENTS + ".save": {
                Map<String, Object> user = accounts.user(c.user);
                Map<String, Object> saved = store.upsert(COMMENTS, "ID", null, SocketHub.map("APP_ID", p.get("APP_ID"),
                        "APPNAME", p.get("APPNAME"), "CTX", p.get("CTX"), "USER_CODE", c.user, "C_USER_CODE", c.user,
                        "USER_NAME", user == null ? "" : user.get("USER_NAME")), c.user);
                return ok.record(saved);
            }
            case COMMENTS + ".query":
            default: {
                String app = Json.str(p.get("APPID"));
                List<Map<String, Object>> list = store.find(COMMENTS, r -> app.equals(r.get("APP_ID")));
                for (Map<String, Object> r : list) {
                    String id = Json.str(r.get("ID"));
                    r.put("VOTED", store.get(COMMENT_VOTES, c.user + "_" + id) == null ? "0" : "1");
                    r.put("UPVOTE_TOTAL", String.valueOf(store.find(COMMENT_VOTES, v -> id.equals(v.get("BBS_ID"))).size()));
                }
                list.sort(Comparator.comparing((Map<String, Object> r) -> Json.str(r.get("S_MTIME"))).reversed());
                Services.page(ok, list, p);
                return ok;
            }
        }
    }
}
