// Stand-in for the app's backend (office/chat server): the service calls {base}SERV.act.do.
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Answers a service call from the record store. Sign-in, the address book, groups, friends and the
 * sync calls have their own handlers; every other call is read by its action name: a save (save,
 * add*, edit*, update*, set* ...) stores the sent fields, a delete (delete, del*, remove* ...)
 * removes records, a query (query, finds, get*, find* ...) lists the service's records filtered by
 * the sent columns, _FINDSTR_ and _PAGE_, and byid/get* with an id answers one record. An action
 * that fits none of these gets the error answer.
 */
final class Services {

    /** What a call answers. */
    static final class Answer {
        int status = 200;
        final Map<String, Object> body = new LinkedHashMap<>();
        String setCookie;

        Answer ok() {
            body.put("_MSG_", "OK,");
            return this;
        }

        Answer error(String text) {
            body.put("_MSG_", "ERROR," + text);
            if (!body.containsKey("_DATA_")) {
                body.put("_DATA_", new LinkedHashMap<>());
            }
            return this;
        }

        Answer put(String key, Object value) {
            body.put(key, value);
            return this;
        }

        /** A record: its columns at the top level and a copy in _DATA_. */
        Answer record(Map<String, Object> rec) {
            body.putAll(Json.copy(rec));
            body.put("_DATA_", Json.copy(rec));
            return this;
        }
    }

    /** Who calls: the session's user (null before sign-in), its token and device. */
    static final class Caller {
        final String user;
        final String token;
        final String device;

        Caller(String user, String token, String device) {
            this.user = user;
            this.token = token;
            this.device = device;
        }
    }

    private interface Handler {
        Answer handle(Map<String, Object> p, Caller c);
    }

    /** The id column of the services whose records are keyed by their own column (else ID). */
    private static final Map<String, String> PK = new HashMap<>();
    /** Calls whose records live in another table than the service's own. */
    private static final Map<String, String> ROUTE = new HashMap<>();
    /** Tables visible to every signed-in user. */
    private static final Set<String> SHARED = new HashSet<>(Arrays.asList(
            Accounts.USERS, Accounts.DEPTS, "CC_OPEN_FEED", "CC_OPEN_FEED_COMMENT", "CC_OPEN_FEED_LIKE",
            "CC_OPEN_APP_DEF", "CC_OPEN_APP_CATEGORY", "CC_APP_PACKAGE", "CC_APP_APPSTORE", "CC_APP_APPSTORE_TYPE",
            "CC_APP_BBS", "CC_OPEN_PORTAL", "CC_OPEN_APP_SET", "CC_OPEN_MAIL_SERVER", "CC_APP_HISTORY_TO",
            Portals.CHANNELS, Portals.NEWS));
    /** Parameter keys that steer a call and are never stored or used as filters. */
    private static final Set<String> CONTROL = new HashSet<>(Arrays.asList(
            "VERSION", "COUNT", "NOWPAGE", "SHOWNUM", "deviceType", "DEVICE_TYPE", "START_TIME",
            "lastModifyTime", "OPERATOR", "DAYS", "FIRST_LOAD", "INDEX", "S_MTIME", "S_ATIME",
            "S_USER", "LAST_MODIFIED", "HAS_SYNC"));
    /** Keys whose value names the users a record belongs to. */
    private static final String[] MEMBER_KEYS = {"USER_CODE", "OWNER", "MEMBER_CODE", "FRIEND_USER_CODE",
            "TO_USER", "USER_CODES", "MEMBERLIST", "MEMBERS", "RECIPIENTS", "TO_PERSON_CTUID", "FROM_PERSON", "CODES"};

    static {
        for (String act : new String[]{"saveAuth", "getAuthSetting", "getAuthToMe"}) {
            ROUTE.put("CC_OPEN_CAL." + act, "CC_OPEN_CAL_AUTH");
        }
        for (String act : new String[]{"addAgents", "getAgentsForMe", "getAgentIsMe", "cancelAgents"}) {
            ROUTE.put("CC_OPEN_CAL." + act, "CC_OPEN_CAL_AGENT");
        }
        for (String act : new String[]{"pullUserToBlack", "recoverBlackUser", "getBlackList"}) {
            ROUTE.put("CC_OPEN_CAL." + act, "CC_OPEN_CAL_BLACK");
        }
        for (String act : new String[]{"getTagMessage", "delTagMessage", "clearTagMessages"}) {
            ROUTE.put("CC_COMM_TAGS." + act, "CC_COMM_TAGS_MESSAGE");
        }
        PK.put("CC_NOTE_NOTE", "NOTE_ID");
        PK.put("CC_NOTE_FOLDER", "FOLDER_ID");
        PK.put("CC_OPEN_CAL", "CAL_ID");
        PK.put("CC_ORG_GROUP", "GROUP_CODE");
        PK.put("CC_COMM_TAGS", "TAG_ID");
        PK.put("CC_OPEN_CAL_TAG", "TAG_ID");
        PK.put("CC_OPEN_APP_DEF", "APP_ID");
        PK.put("CC_OPEN_EMAIL_USER", "UM_ID");
        PK.put("CC_OPEN_EMAIL", "MAIL_ID");
        PK.put(Accounts.USERS, "USER_CODE");
        PK.put(Accounts.DEPTS, "DEPT_CODE");
        PK.put(FileStore.SERV, "FILE_ID");
        PK.put(Portals.PORTALS, "PORTAL_ID");
        PK.put(Portals.CHANNELS, "CHANNEL_ID");
    }

    private final Accounts accounts;
    private final RecordStore store;
    private final FileStore files;
    private SocketHub hub;
    private final Map<String, Handler> handlers = new HashMap<>();
    private final Set<String> publicCalls = new HashSet<>();

    Services(Accounts accounts, RecordStore store, FileStore files) {
        this.accounts = accounts;
        this.store = store;
        this.files = files;
        register();
    }

    void setHub(SocketHub hub) {
        this.hub = hub;
    }

    boolean isPublic(String serv, String act) {
        return publicCalls.contains(serv + "." + act);
    }

    /** One call at a time, so the read-change-write of a call is never interleaved with another. */
    synchronized Answer call(String serv, String act, Map<String, Object> p, Caller c) {
        Handler h = handlers.get(serv + "." + act);
        if (h != null) {
            return h.handle(p, c);
        }
        return generic(serv, act, p, c);
    }

    // ================================================================== registry

    private void register() {
        // sign-in (no session needed)
        on("SY_ORG_LOGIN.login", this::login, true);
        on("CC_MSG_VALIDATE.resendCheckCode", this::resendCheckCode, true);
        on("CC_MSG_VALIDATE.validateCheckCode", this::validateCheckCode, true);
        on("SY_ORG_MOBILE_CHECK.check", this::mobileCheck, true);
        on("CC_DEVICE_BINDING_AUDIT.addDeviceBindingAuditInfo", this::deviceBindingAudit, true);
        publicCalls.add("CC_MOBILE_LOG.save");
        publicCalls.add("CC_APP_PACKAGE.appUpdate");

        // account
        on("CC_DEVICE_LOGIN_LOG_CLIENT.logout", this::logout, false);
        on("CC_DEVICE_LOGIN_LOG_CLIENT.getTopLoginLog", (p, c) -> ownList("CC_DEVICE_LOGIN_LOG", c, 10), false);
        on("CC_DEVICE_USER_BIND_CLIENT.getDevicesByUser", (p, c) -> ownList("CC_DEVICE_USER_BIND", c, 0), false);
        on("CC_DEVICE_USER_BIND_CLIENT.delBoundDevice", this::delBoundDevice, false);
        // result: whether the user has already changed the issued password
        on("CC_ORG_USER_INFO_SELF.checkPassword", (p, c) -> new Answer().ok().put("result", accounts.passwordChanged(c.user))
                .put("_DATA_", new LinkedHashMap<>()), false);
        on("CC_ORG_USER_INFO_SELF.save", this::saveSelf, false);
        on("CC_ORG_USER_INFO_SELF.saveInfo", this::changePassword, false);
        on("CC_ORG_USER_INFO_SELF.saveMsgCodeInfo", this::resetPassword, false);
        on("CC_ADMIN_USER_MGR.verifyUserPassword", this::verifyPassword, false);
        on("CC_APP_AD.changePassowrd", this::adminSetPassword, false);
        on("SY_ORG_USER_INFO_SELF.getUserInfo", (p, c) -> new Answer().ok().put("ORG_VARS", orgVars(accounts.user(c.user)))
                .put("_DATA_", new LinkedHashMap<>()), false);
        on("SY_ORG_USER.getEmpCode", (p, c) -> {
            Map<String, Object> u = accounts.user(Json.str(p.get("USER_CODE")));
            return u == null ? new Answer().error("无效的用户编码")
                    : new Answer().ok().put("EMP_CODE", Json.str(u.get("EMP_CODE"))).put("_DATA_", new LinkedHashMap<>());
        }, false);
        on("CC_COMMON_COUNT_SERV.getUserInfo", (p, c) -> userAnswer(Json.str(p.get("USER_CODE")), c), false);

        // address book
        on("CC_ADDRESS_LIST.appendAll", this::appendAll, false);
        on("CC_ADDRESS_LIST.findUser", (p, c) -> userAnswer(Json.str(p.get("USER_CODE")), c), false);
        on("CC_ADDRESS_LIST_FIND.append", this::orgAppend, false);
        on("CC_ADDRESS_LIST_FIND.query", (p, c) -> orgSearch(p, true), false);
        on("CC_ORG_ADDRESS_EXPAND_MOBILE.searchUser", (p, c) -> orgSearch(p, false), false);
        on("CC_ORG_ADDRESS_EXPAND_MOBILE.getFullData", this::orgFullData, false);
        on("CC_ORG_ADDRESS_EXPAND.getOrgOrDept", this::orgOrDept, false);
        on("CC_ORG_ADDRESS_EXPAND.getIncrementData", this::orgIncrementData, false);
        on("CC_ORG_ADDRESS_EXPAND.saveAttentionOrg", this::saveAttentionOrg, false);
        on("CC_ORG_ADDRESS_EXPAND.deleteAttentionOrg", this::deleteAttentionOrg, false);
        on("SY_COMM_INFO.dict", this::dict, false);
        on("CC_CT_CONTACT_MOVE.queryContactFull", (p, c) -> {
            Map<String, Object> u = accounts.user(Json.str(p.get("CT_UID")));
            return u == null ? new Answer().error("无效的用户编码") : new Answer().ok().put("_DATA_", contactNode(u, c));
        }, false);
        on("CC_CT_CONTACT_MOVE.queryContactPrivate", (p, c) -> {
            List<Object> nodes = new ArrayList<>();
            for (Object code : Json.list(p.get("CT_UID"))) {
                Map<String, Object> u = accounts.user(Json.str(code));
                if (u != null) {
                    nodes.add(userNode(u));
                }
            }
            return new Answer().ok().put("AddressList", nodes).put("_DATA_", nodes);
        }, false);
        on("CC_CT_CONTACT_MOVE.addContactStru", (p, c) -> {
            List<Object> nodes = new ArrayList<>();
            for (Map<String, Object> u : accounts.users()) {
                if (Json.str(p.get("DEPT_ID")).equals(u.get("DEPT_CODE"))) {
                    nodes.add(userNode(u));
                }
            }
            return new Answer().ok().put("CONTACTS", nodes).put("_DATA_", nodes);
        }, false);

        // personal contacts and black/white lists: one record per owner and contact
        on("CC_CT_CONTACT_MOVE.addContact", (p, c) -> {
            Answer a = ownPair("CC_CT_CONTACT_MOVE", c, Json.str(p.get("CT_UID")), p, true);
            Map<String, Object> u = accounts.user(Json.str(p.get("CT_UID")));
            // the app keeps the answer as the contact's address-book record
            return u == null ? a : a.put("_DATA_", contactNode(u, c));
        }, false);
        on("CC_CT_CONTACT_MOVE.updateFriendSetting", (p, c) -> ownPair("CC_CT_CONTACT_MOVE", c, Json.str(p.get("CT_UID")), p, true), false);
        on("CC_CT_CONTACT_MOVE.deleteContact", (p, c) -> ownPair("CC_CT_CONTACT_MOVE", c, Json.str(p.get("CT_UID")), p, false), false);
        on("CC_CT_CONTACT_MOVE.queryContact", (p, c) -> contactChanges(changes(Collections.singletonList("CC_CT_CONTACT_MOVE"), p, c,
                "VERSION", r -> c.user.equals(r.get("S_USER"))), p, c), false);
        on("CC_CT_CONTACT_BLACKLIST.addContactBlacklist", (p, c) -> ownPair("CC_CT_CONTACT_BLACKLIST", c, Json.str(p.get("CONTACT_ID")), p, true), false);
        on("CC_CT_CONTACT_BLACKLIST.removeContactBlacklist", (p, c) -> ownPair("CC_CT_CONTACT_BLACKLIST", c, Json.str(p.get("CONTACT_ID")), p, false), false);
        on("CC_CT_CONTACT_BLACKLIST.deleteContactBlacklist", (p, c) -> ownPair("CC_CT_CONTACT_BLACKLIST", c, Json.str(p.get("CONTACT_ID")), p, false), false);
        on("CC_CT_CONTACT_BLACKLIST.queryContactBlacklist", (p, c) -> {
            List<Map<String, Object>> list = store.find("CC_CT_CONTACT_BLACKLIST", r -> c.user.equals(r.get("S_USER")));
            return new Answer().ok().put("list", list).put("_DATA_", list);
        }, false);
        on("CC_CT_CONTACT_WHITELIST.addWhiteList", (p, c) -> ownPair("CC_CT_CONTACT_WHITELIST", c, Json.str(p.get("USER_CODE")), p, true), false);
        on("CC_CT_CONTACT_WHITELIST.deleteWhiteList", (p, c) -> ownPair("CC_CT_CONTACT_WHITELIST", c, Json.str(p.get("USER_CODE")), p, false), false);
        on("CC_MESSAGE.queryMsgStatus", (p, c) -> {
            Map<String, Object> m = store.get(SocketHub.MESSAGES, Json.str(p.get("msgId")));
            if (m == null || !visible(SocketHub.MESSAGES, m, c.user)) {
                return new Answer().error("消息不存在");
            }
            List<Object> unread = Json.list(m.get("UNREAD_USERS"));
            List<Object> read = Json.list(m.get("RECIPIENTS"));
            read.removeAll(unread);
            read.remove(m.get("S_USER"));
            return new Answer().ok().put("_DATA_", SocketHub.map("msgId", m.get("ID"), "unreadCount", unread.size(),
                    "UNREAD_USERS", unread, "READ_USERS", read));
        }, false);

        // area: news
        Portals portals = new Portals(store, accounts);
        for (String act : Portals.ACTS) {
            on("CC_OPEN_PORTAL." + act, (p, c) -> portals.call(act, p, c), false);
        }
        for (String act : Portals.NEWS_APP_CALLS) {
            on(Portals.NEWS_APP + "." + act, (p, c) -> portals.newsApp(act, p, c), false);
        }
        AppStore appStore = new AppStore(store, accounts);
        for (String call : AppStore.CALLS) {
            on(call, (p, c) -> appStore.call(call, p, c), false);
        }

        // groups
        on("CC_ORG_GROUP.createTempGroup", (p, c) -> createGroup(p, c, 10), false);
        on("CC_ORG_GROUP.createJsGroup", (p, c) -> createGroup(p, c, 9), false);
        on("CC_ORG_GROUP.getGroup", this::getGroup, false);
        on("CC_ORG_GROUP.addGroupUser", (p, c) -> changeMembers(p, c, true), false);
        on("CC_ORG_GROUP.removeGroupUser", (p, c) -> changeMembers(p, c, false), false);
        on("CC_ORG_GROUP.save", this::saveGroup, false);
        on("CC_ORG_GROUP_USER.quitGroup", this::quitGroup, false);
        on("CC_ORG_GROUP_USER.updateRight", this::updateRight, false);
        on("CC_ORG_GROUP_USER.updateSetting", this::updateGroupSetting, false);

        // friends
        on("CC_USER_FRIENDS.apply", this::friendApply, false);
        on("CC_USER_FRIENDS.accept", this::friendAccept, false);
        on("CC_USER_FRIENDS.delFriends", this::friendDelete, false);
        on("CC_USER_FRIENDS.queryFriend", this::queryFriend, false);
        on("CC_USER_FRIENDS.findUserCodes", this::friendCodesWithSetting, false);
        on("CC_USER_FRIENDS.batchUpdateUserSetting", this::friendBatchSetting, false);

        // settings
        on("CC_ORG_USER_SETTING.getSetting", (p, c) -> {
            Map<String, Object> s = store.get("CC_ORG_USER_SETTING", c.user);
            return new Answer().ok().put("_DATA_", s == null ? new LinkedHashMap<>() : s);
        }, false);
        on("CC_ORG_USER_SETTING.setting", (p, c) -> new Answer().ok()
                .record(store.upsert("CC_ORG_USER_SETTING", "USER_CODE", c.user, fields(p), c.user)), false);

        // files
        on("SY_COMM_FILE.delete", (p, c) -> {
            int n = 0;
            for (Object id : Json.list(p.get("_PK_"))) {
                Map<String, Object> f = files.record(Json.str(id));
                if (f != null && c.user.equals(f.get("S_USER"))) {
                    files.delete(Json.str(id));
                    n++;
                }
            }
            return n == 0 ? new Answer().error("文件不存在") : new Answer().ok().put("_OKCOUNT_", n).put("_DATA_", new ArrayList<>());
        }, false);

        // sync calls over several tables
        sync("CC_NOTE_ENTITY.querySync", "VERSION", "CC_NOTE_FOLDER", "CC_NOTE_NOTE");
        sync("CC_TAG_ENTITY.querySync", "VERSION", "CC_COMM_TAGS", "CC_COMM_TAGS_REFERENCE");
        sync("CC_COMM_TASK_SERV.querySync", "VERSION", "CC_OPEN_TASK", "CC_OPEN_TASK_USER");
        sync("CC_COMM_FAVORITES.getIncrements", "START_TIME", "CC_COMM_FAVORITES");
        sync("CC_COMM_FEEDS.getIncrements", "START_TIME", "CC_OPEN_FEED", "CC_OPEN_FEED_COMMENT", "CC_OPEN_FEED_LIKE");
        on("CC_NOTE_NOTE.getNote", this::getNote, false);
        on("CC_COMM_FAVORITES.getMyFavarites", (p, c) -> ownList("CC_COMM_FAVORITES", c, (int) Json.num(p.get("COUNT"), 0)), false);

        // apps
        on("CC_OPEN_APP_DEF_CLIENT.getAppServAndSubscribers", this::appServAndSubscribers, false);
        on("CC_APP_MOBILE_WORK_USUALLY.getUsuallyAppByUserCode", (p, c) -> new Answer().ok().put("_DATA_", usualApps(c)), false);
        on("CC_APP_MOBILE_WORK_USUALLY.saveUsuallyApp", this::saveUsualApps, false);
        on("CC_OPEN_APP_USER.appSetting", (p, c) -> {
            String app = Json.str(p.get("appId"));
            if (store.get("CC_OPEN_APP_DEF", app) == null) {
                return new Answer().error("应用不存在");
            }
            return new Answer().ok().record(store.upsert("CC_OPEN_APP_USER", "ID", app + "_" + c.user, SocketHub.map("APP_ID", app,
                    "USER_CODE", c.user, Json.str(p.get("itemCode")), Json.str(p.get("itemVal"))), c.user));
        }, false);
        on("CC_OPEN_APP_USER.enableApp", (p, c) -> {
            String app = Json.str(p.containsKey("APP_ID") ? p.get("APP_ID") : p.get("appId"));
            Map<String, Object> def = store.get("CC_OPEN_APP_DEF", app);
            if (def == null) {
                return new Answer().error("应用不存在");
            }
            Map<String, Object> f = fields(p);
            f.put("APP_ID", app);
            f.put("USER_CODE", c.user);
            Map<String, Object> mine = store.upsert("CC_OPEN_APP_USER", "ID", app + "_" + c.user, f, c.user);
            def.put("AU_FLAG", Json.num(mine.get("AU_FLAG"), 1));
            // a subscribed account notifies of its messages until the user mutes it (appSetting)
            def.put("NEW_MSG_NOTIFY", Json.num(mine.get("NEW_MSG_NOTIFY"), 1));
            return new Answer().ok().record(def);
        }, false);
        on("CC_APP_WORK_USER.getMobileApps", (p, c) -> new Answer().ok().put("_DATA_",
                SocketHub.map("APPS", store.all("CC_OPEN_APP_DEF"), "VERSION", String.valueOf(store.version()))), false);

        // area: apps
        on("CC_APP_WORK_USER.getAppCenterByUserCode", this::appCenter, false);
        on("CC_OPEN_APP_DEF_CLIENT.getUnSubscribers", (p, c) -> {
            String category = Json.str(p.get("APP_CATEGORY"));
            List<Object> apps = new ArrayList<>();
            for (Map<String, Object> app : store.all("CC_OPEN_APP_DEF")) {
                if (Arrays.asList("SUB", "MSG").contains(Json.str(app.get("ACCESS_TYPE"))) && !subscribed(app, c.user)
                        && (category.isEmpty() || category.equals(Json.str(app.get("APP_CATEGORY"))))) {
                    apps.add(app);
                }
            }
            return new Answer().ok().put("_DATA_", apps);
        }, false);
        on("CC_OPEN_SOULTIPS.getHomeMineInfo", this::homeMineInfo, false);
        // area: apps (end)

        // tags, tasks, feeds
        on("CC_COMM_TAGS.editTag", this::editTag, false);
        on("CC_COMM_TAGS.deleteTag", this::deleteTag, false);
        on("CC_COMM_TAGS.saveTagMessage", this::saveTagMessage, false);
        on("CC_OPEN_TASK.save", this::saveTask, false);
        on("CC_OPEN_TASK.quitTask", this::quitTask, false);
        on("CC_OPEN_TASK.getTaskChangelog", this::taskChangelog, false);
        feeds("CC_COMM_MOMENT", "querySync", "addFeed", "addComment", "like", "unlike", "deleteComment", "deleteFeed",
                "getFeed", "getMoreFeeds", "getUserFeeds", "linkPreview", "getUserFeedsCover", "updateMyFeedsCover",
                "updateMyFeedsIndex");
        feeds("CC_OPEN_TASK_FEED", "querySync", "addFeed", "addComment", "like", "unlike", "deleteComment", "deleteFeed",
                "getFeed", "getMoreFeeds", "getUserFeeds", "linkPreview", "updateMyFeedsIndex");
        feeds("CC_COMM_FEEDS", "save", "addComment", "like", "unlike", "deleteComment", "delete", "getFeed", "getFeeds",
                "getUserFeeds", "getUserFeedsIndex", "updateMyFeedsIndex");

        // area: calls
        Conferences conferences = new Conferences(accounts, store, () -> hub);
        for (String act : Conferences.ACTS) {
            on("CC_OPEN_VIDEO_CONFERENCE_SERV." + act, (p, c) -> conferences.call(act, p, c), false);
        }
        // area: calendar. An event is its creator's record; each participant gets an entry of their own
        // (CC_OPEN_CAL_USER) and a CC_OPEN_CAL notice. Sharing, blacklist and agents are rows per pair of users.
        on("CC_OPEN_CAL.saveCal", this::saveCal, false);
        on("CC_OPEN_CAL.delete", this::deleteCal, false);
        on("CC_OPEN_CAL.findIncrementCal", (p, c) -> changes(Arrays.asList("CC_OPEN_CAL", CAL_USER), p, c, "VERSION",
                r -> c.user.equals(r.get("S_USER"))), false);
        on("CC_OPEN_CAL.saveAuth", (p, c) -> savePairs("CC_OPEN_CAL_AUTH", p, c), false);
        on("CC_OPEN_CAL.addAgents", (p, c) -> savePairs("CC_OPEN_CAL_AGENT", p, c), false);
        on("CC_OPEN_CAL.getAuthSetting", (p, c) -> pairs("CC_OPEN_CAL_AUTH", "FROM_PERSON", c.user), false);
        on("CC_OPEN_CAL.getAgentsForMe", (p, c) -> pairs("CC_OPEN_CAL_AGENT", "FROM_PERSON", c.user), false);
        on("CC_OPEN_CAL.getAgentIsMe", (p, c) -> pairs("CC_OPEN_CAL_AGENT", "TO_PERSON", c.user), false);
        on("CC_OPEN_CAL.getAuthToMe", (p, c) -> {
            Answer a = pairs("CC_OPEN_CAL_AUTH", "TO_PERSON", c.user);
            List<Object> rows = Json.list(a.body.get("_DATA_"));
            rows.removeIf(r -> store.get("CC_OPEN_CAL_BLACK", c.user + "_" + Json.str(((Map<?, ?>) r).get("FROM_PERSON"))) != null);
            return a.put("_DATA_", rows);
        }, false);
        on("CC_OPEN_CAL.cancelAgents", (p, c) -> {
            for (Object u : Json.list(p.get("DELETE_PERSONs"))) {
                store.delete("CC_OPEN_CAL_AGENT", c.user + "_" + Json.str(u));
            }
            return new Answer().ok().put("_DATA_", new ArrayList<>());
        }, false);
        on("CC_OPEN_CAL.pullUserToBlack", (p, c) -> {
            String them = Json.str(p.get("USER_CODE"));
            if (accounts.user(them) == null) {
                return new Answer().error("无效的用户编码");
            }
            return new Answer().ok().record(store.upsert("CC_OPEN_CAL_BLACK", null, c.user + "_" + them, pair(them, c.user), c.user));
        }, false);
        on("CC_OPEN_CAL.recoverBlackUser", (p, c) -> {
            store.delete("CC_OPEN_CAL_BLACK", c.user + "_" + Json.str(p.get("USER_CODE")));
            return new Answer().ok().put("_DATA_", new ArrayList<>());
        }, false);
        on("CC_OPEN_CAL.getBlackList", (p, c) -> pairs("CC_OPEN_CAL_BLACK", "TO_PERSON", c.user), false);
        on("CC_OPEN_CAL.findPerson", (p, c) -> {
            List<Map<String, Object>> people = new ArrayList<>();
            for (String code : Json.str(p.get("CODES")).split(",")) {
                Map<String, Object> u = accounts.user(code);
                if (u != null) {
                    people.add(SocketHub.map("USER_CODE", code, "USER_NAME", u.get("USER_NAME"), "NAME_PATH", u.get("DEPT_NAME")));
                }
            }
            return new Answer().ok().put("_DATA_", people);
        }, false);
        on("CC_OPEN_CAL.getCalListByPage", this::calListOf, false);
        on("CC_OPEN_CAL.findGroup", this::calListOfGroup, false);
        on("CC_OPEN_CAL_TAG.getTagsList", (p, c) -> new Answer().ok().put("_DATA_", SocketHub.map("TAG_LIST",
                store.find("CC_OPEN_CAL_TAG", r -> c.user.equals(r.get("S_USER"))))), false);

        // area: login
        on("CC_USER_AUTH.token", this::qrLogin, false);
        // area: mail
        for (String host : new String[]{"smtp.exmail.qq.com", "smtp.qq.com", "smtp.163.com", "smtp.126.com", "smtp.sina.cn"}) {
            store.upsert("CC_OPEN_MAIL_SERVER", "ID", host, SocketHub.map("SMTP_HOST", host, "NAME", host.substring(5)), null);
        }
        on("CC_OPEN_MAIL_SERVER.getMailServers", (p, c) -> new Answer().ok().put("_DATA_", store.all("CC_OPEN_MAIL_SERVER")), false);
        on("CC_OPEN_EMAIL_USER.getBindMail", (p, c) -> new Answer().ok().put("isBindMail", String.valueOf(mailAccount(c.user) != null)), false);
        on("CC_OPEN_EMAIL_USER.save", this::bindMail, false);
        on("CC_OPEN_EMAIL_USER.userMailList", (p, c) -> new Answer().ok().put("DATA_BEAN",
                SocketHub.map("BIND_MAILS", store.find("CC_OPEN_EMAIL_USER", r -> c.user.equals(r.get("USER_CODE"))))), false);
        // the enterprise web mail is an outside service: its sign-in address is a page of the stand-in's own
        on("CC_OPEN_EMAIL_USER.getEmailLoginUrl", (p, c) -> mailAccount(c.user) == null ? new Answer().ok()
                : new Answer().ok().put("EMAIL_LOGIN_URL", "openserv://webmail/" + Json.str(mailAccount(c.user).get("LOGIN_NAME"))), false);
        on("CC_OPEN_EMAIL.sendMail", this::sendMail, false);
        on("CC_OPEN_EMAIL.syncMail", this::syncMail, false);
        on("CC_OPEN_EMAIL.fetchMail", this::syncMail, false);
        on("CC_OPEN_EMAIL.getAllMailStat", (p, c) -> {
            List<Object> stat = new ArrayList<>();
            for (Map<String, Object> m : mails(c.user, Json.str(p.get("FOLDER_NAME")))) {
                stat.add(SocketHub.map("U", m.get("MAIL_UID"), "S", Json.str(m.get("OPEN_FLAG"))));
            }
            return new Answer().ok().put("_DATA_", stat);
        }, false);
        on("CC_OPEN_EMAIL.getMailByUID", (p, c) -> {
            List<Object> uids = Json.list(p.get("UIDS"));
            List<Map<String, Object>> list = mails(c.user, Json.str(p.get("FOLDER_NAME")));
            list.removeIf(m -> !uids.contains(Json.str(m.get("MAIL_UID"))));
            return new Answer().ok().put("_DATA_", SocketHub.map("MAIL_LIST", list, "UNRTN_UIDS", new ArrayList<>()));
        }, false);
        on("CC_OPEN_EMAIL.getAllUIdWithMailId", (p, c) -> {
            List<Object> ids = Json.list(p.get("MAIL_IDS"));
            List<Map<String, Object>> list = mails(c.user, null);
            list.removeIf(m -> !ids.contains(Json.str(m.get("MAIL_ID"))));
            return new Answer().ok().put("_DATA_", list);
        }, false);
        on("CC_OPEN_EMAIL.byid", (p, c) -> {
            Map<String, Object> m = store.get("CC_OPEN_EMAIL", Json.str(p.get("_PK_")));
            return m == null || !c.user.equals(m.get("MAILBOX")) ? new Answer().error("邮件不存在") : new Answer().ok().record(m);
        }, false);
        on("CC_OPEN_EMAIL.setSeenFlag", (p, c) -> moveMails(Json.list(p.get("MAIL_IDS")), c, null, Arrays.asList("1", "true").contains(Json.str(p.get("SEEN"))) ? 1 : 2), false);
        on("CC_OPEN_EMAIL.deleteMail", (p, c) -> "1".equals(Json.str(p.get("TRUE_DELETE"))) || "true".equals(Json.str(p.get("TRUE_DELETE")))
                ? moveMails(Json.list(p.get("DELETE_IDS")), c, "", 0) : moveMails(Json.list(p.get("DELETE_IDS")), c, "已删除邮件", 0), false);
        on("CC_OPEN_EMAIL.mailTrashClean", (p, c) -> moveMails(Json.list(p.get("DELETE_IDS")), c, "", 0), false);
        on("CC_OPEN_EMAIL.reduction", (p, c) -> moveMails(Json.list(p.get("MAIL_ID")), c, Json.str(p.get("TOFOLDER")), 0), false);

        // area: favourites
        on("CC_COMM_FAVORITES.save", this::saveFavorite, false);
        // documents: the caller's stored files of the types the viewer shows online
        on("CC_OPEN_API_TEST.queryDoc", (p, c) -> new Answer().ok().put("_DATA_", store.find(FileStore.SERV, f -> Json.str(f.get("FILE_NAME")).matches("(?i).*\\.(txt|docx?|xlsx?|pptx?|pdf)$"))), false);
        on("CC_OPEN_SEARCH.getAllService", (p, c) -> new Answer().ok().put("_DATA_", Collections.singletonList(
                SocketHub.map("SERVICE_NAME", "新闻", "SERVICE_KEY", "CC_OPEN_PORTAL_NEWS"))), false);
        on("CC_OPEN_SEARCH.query", (p, c) -> {
            Answer a = new Answer().ok();
            page(a, searchNews(Json.str(p.get("KEYWORDS"))), p);
            return a;
        }, false);
        on("CC_OPEN_SEARCH.suggest", (p, c) -> {
            List<Object> titles = new ArrayList<>();
            for (Map<String, Object> hit : searchNews(Json.str(p.get("SUGGEST")))) {
                titles.add(hit.get("title"));
            }
            return new Answer().ok().put("_DATA_", titles);
        }, false);

        // area: notes
        on("CC_NOTE_NOTE.byid", this::noteById, false);
        on("CC_OPEN_MAIL.convertMailToNote", this::mailToNote, false);
    }

    private void on(String call, Handler h, boolean isPublic) {
        handlers.put(call, h);
        if (isPublic) {
            publicCalls.add(call);
        }
    }

    private void sync(String call, String markKey, String... tables) {
        on(call, (p, c) -> changes(Arrays.asList(tables), p, c, markKey, null), false);
    }

    // ================================================================== sign-in

    private Answer login(Map<String, Object> p, Caller c) {
        String name = Json.str(p.get("loginName"));
        if (name.isEmpty()) {
            name = Json.str(p.get("id"));
        }
        Map<String, Object> user = accounts.findByLogin(name, Json.str(p.get("USER_ROOM")));
        if (user == null || !accounts.checkPassword(Json.str(user.get("USER_CODE")), Json.str(p.get("password")))) {
            return new Answer().error("用户名或密码错误");
        }
        Answer verify = deviceVerification(user, Json.map(p.get("_URL_PARAM")), c); // area: settings
        if (verify != null) {
            return verify;
        }
        return loginAnswer(user, Json.map(p.get("_URL_PARAM")), c);
    }

    /** A new session for the user: the user's ids, ORG_VARS, CONF_VARS with the socket address, and the cookie. */
    private Answer loginAnswer(Map<String, Object> user, Map<String, Object> device, Caller c) {
        String code = Json.str(user.get("USER_CODE"));
        String token = accounts.openSession(code);
        String deviceId = Json.str(device.get("DEVICE_ID"));
        if (deviceId.isEmpty() && c.device != null) {
            deviceId = c.device;
        }
        Map<String, Object> log = new LinkedHashMap<>(device);
        log.put("USER_CODE", code);
        log.put("DEVICE_ID", deviceId);
        log.put("LOGIN_TIME", RecordStore.now());
        // the login log as the client's login-log screen reads it: a successful login, the device's model and system
        log.put("LOGIN_TYPE", "1");
        log.put("MODEL", Json.str(device.get("USER_LAST_CLIENT")));
        log.put("OS", Json.str(device.get("USER_LAST_OS")));
        store.upsert("CC_DEVICE_LOGIN_LOG", "ID", null, log, code);
        if (!deviceId.isEmpty()) {
            Map<String, Object> bind = new LinkedHashMap<>(device);
            bind.put("USER_CODE", code);
            bind.put("DEVICE_ID", deviceId);
            bind.put("LAST_LOGIN_TIME", RecordStore.now());
            store.upsert("CC_DEVICE_USER_BIND", "ID", code + "_" + deviceId, bind, code);
        }
        Answer a = new Answer().ok();
        a.put("USER_CODE", code).put("USER_TOKEN", token).put("USER_NAME", user.get("USER_NAME"))
                .put("EMP_CODE", Json.str(user.get("EMP_CODE"))).put("HASBIND", Json.str(user.get("USER_EMAIL")))
                .put("ORG_VARS", orgVars(user))
                .put("CONF_VARS", SocketHub.map("@C_SY_COMM_SOCKET_SERV_V1.0@", hub.url()))
                .put("_DATA_", new LinkedHashMap<>());
        a.setCookie = "JSESSIONID=" + token + "; Path=/; HttpOnly";
        return a;
    }

    private Map<String, Object> orgVars(Map<String, Object> u) {
        Map<String, Object> v = new LinkedHashMap<>();
        if (u == null) {
            return v;
        }
        v.put("@USER_CODE@", u.get("USER_CODE"));
        v.put("@USER_NAME@", u.get("USER_NAME"));
        v.put("@LOGIN_NAME@", u.get("LOGIN_NAME"));
        v.put("@DEPT_CODE@", u.get("DEPT_CODE"));
        v.put("@DEPT_NAME@", u.get("DEPT_NAME"));
        v.put("@USER_POST@", Json.str(u.get("USER_POST")));
        v.put("@USER_MOBILE@", Json.str(u.get("USER_MOBILE")));
        v.put("@USER_IDCARD@", Json.str(u.get("USER_IDCARD")));
        v.put("@OFFICE_PHONE@", Json.str(u.get("USER_OFFICE_PHONE")));
        v.put("@USER_SEX@", Json.str(u.get("USER_SEX")));
        v.put("@USER_EMAIL@", Json.str(u.get("USER_EMAIL")));
        v.put("@USER_ROOM@", Json.str(u.get("USER_ROOM")));
        v.put("@USER_WORK_NUM@", Json.str(u.get("USER_WORK_NUM")));
        v.put("@ROLE_CODES@", Json.str(u.get("ROLE_CODES")));
        v.put("@ODEPT_CODE@", u.get("ODEPT_CODE"));
        v.put("@ACCOUNT_STATE@", Json.str(u.get("ACCOUNT_STATE")));
        v.put("@CMPY_NAME@", u.get("CMPY_NAME"));
        return v;
    }

    private Answer logout(Map<String, Object> p, Caller c) {
        accounts.closeSession(c.token);
        Answer a = new Answer().ok().put("_DATA_", new LinkedHashMap<>());
        a.setCookie = "JSESSIONID=; Path=/; Max-Age=0";
        return a;
    }

    /**
     * No SMS gateway stands behind the stand-in: the code it would text stays in its outbox
     * (StandInServer.smsCode), MSG_ID is the text message's id, and validateCheckCode checks the
     * code typed against the outbox. For a new mobile (updtaemobile) MSG_ID is the code: the app's
     * change-phone screen checks the typed code against it and hands it back as MSG_CODE.
     */
    private Answer resendCheckCode(Map<String, Object> p, Caller c) {
        String mobile = Json.str(p.get("SSIC_ID"));
        if (mobile.isEmpty()) {
            return new Answer().error("手机号不能为空");
        }
        if (!"true".equals(Json.str(p.get("updtaemobile"))) && accounts.findByLogin(mobile, null) == null) {
            return new Answer().error("该手机号未注册");
        }
        String code = String.format("%06d", new java.security.SecureRandom().nextInt(1000000));
        String id = "true".equals(Json.str(p.get("updtaemobile"))) ? code : RecordStore.newId().substring(0, 8);
        store.upsert("CC_MSG_VALIDATE", "MOBILE", mobile, SocketHub.map("MSG_CODE", code, "MSG_ID", id), c.user);
        return new Answer().ok().put("MSG_ID", id).put("_DATA_", new LinkedHashMap<>());
    }

    private Answer validateCheckCode(Map<String, Object> p, Caller c) {
        String mobile = Json.str(p.get("SSIC_ID"));
        Map<String, Object> sent = store.get("CC_MSG_VALIDATE", mobile);
        if (sent == null && p.containsKey("USER_MOBILE")) { // a device verification names the login, the code went to the mobile
            mobile = Json.str(p.get("USER_MOBILE"));
            sent = store.get("CC_MSG_VALIDATE", mobile);
        }
        if (sent == null || !Json.str(sent.get("MSG_CODE")).equals(Json.str(p.get("MSG_CODE")))) {
            return new Answer().error("验证码错误");
        }
        store.delete("CC_MSG_VALIDATE", mobile);
        if ("true".equals(Json.str(p.get("UPDATEMOBILE")))) {
            String code = c.user != null ? c.user : Json.str(p.get("USER_CODE"));
            if (accounts.user(code) == null) {
                return new Answer().error("无效的用户编码");
            }
            Map<String, Object> change = SocketHub.map("USER_MOBILE", mobile);
            if (p.containsKey("AREACODE")) {
                change.put("USER_ROOM", Json.str(p.get("AREACODE")));
            }
            return new Answer().ok().record(store.upsert(Accounts.USERS, "USER_CODE", code, change, null));
        }
        Map<String, Object> user = accounts.findByLogin(mobile, Json.str(p.get("USER_ROOM")));
        if (user == null) {
            user = accounts.findByLogin(Json.str(p.get("LOGIN_NAME")), null);
        }
        if (user == null) {
            return new Answer().error("无效的用户编码");
        }
        Map<String, Object> device = new LinkedHashMap<>();
        for (String k : new String[]{"DEVICE_ID", "USER_LAST_OS", "USER_LAST_CLIENT", "JAILBREAKING", "CPU", "RAM", "APP_VER"}) {
            if (p.containsKey(k)) {
                device.put(k, p.get(k));
            }
        }
        device.putAll(Json.map(p.get("_URL_PARAM")));
        return bindCount(loginAnswer(user, device, c), Json.str(user.get("USER_CODE"))); // area: settings
    }

    private Answer mobileCheck(Map<String, Object> p, Caller c) {
        Map<String, Object> user = accounts.findByLogin(Json.str(p.get("mobile")), null);
        boolean known = user != null && Json.str(p.get("mobile")).equals(user.get("USER_MOBILE"));
        return new Answer().ok().put("code", known ? "1" : "2").put("_DATA_", new LinkedHashMap<>());
    }

    private Answer deviceBindingAudit(Map<String, Object> p, Caller c) {
        Map<String, Object> rec = store.upsert("CC_DEVICE_BINDING_AUDIT", "ID", null, fields(p), c.user);
        return new Answer().ok().put("ADD_DEVICE_OK", 1).put("_DATA_", rec);
    }

    private Answer delBoundDevice(Map<String, Object> p, Caller c) {
        String id = c.user + "_" + Json.str(p.get("deviceId"));
        boolean gone = store.delete("CC_DEVICE_USER_BIND", id) != null;
        return gone ? new Answer().ok().put("_DATA_", new ArrayList<>()) : new Answer().error("设备不存在");
    }

    private Answer saveSelf(Map<String, Object> p, Caller c) {
        String code = Json.str(p.get("_PK_"));
        if (!code.isEmpty() && !code.equals(c.user)) {
            return new Answer().error("只能修改本人信息");
        }
        Map<String, Object> change = fields(p);
        change.remove("USER_CODE");
        change.remove("LOGIN_NAME");
        change.remove("USER_PASSWORD");
        return new Answer().ok().record(store.upsert(Accounts.USERS, "USER_CODE", c.user, change, null));
    }

    private Answer changePassword(Map<String, Object> p, Caller c) {
        if (!accounts.checkPassword(c.user, Json.str(p.get("OLD_PASSWORD")))) {
            return new Answer().error("原密码错误");
        }
        String pw = Json.str(p.get("USER_PASSWORD"));
        if (pw.isEmpty()) {
            return new Answer().error("新密码不能为空");
        }
        accounts.setPassword(c.user, pw);
        return new Answer().ok().put("_DATA_", new LinkedHashMap<>());
    }

    /** The new password comes AES/CBC encrypted with the key the client's EncodeUtil uses. */
    private Answer resetPassword(Map<String, Object> p, Caller c) {
        String code = Json.str(p.get("_PK_"));
        if (code.isEmpty()) {
            code = c.user;
        }
        if (!code.equals(c.user)) {
            return new Answer().error("只能修改本人密码");
        }
        String pw = Json.str(p.get("USER_PASSWORD"));
        if ("true".equals(Json.str(p.get("IS_AES")))) {
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE,
                        new SecretKeySpec("AES_KEY_PLACEHOLDER_32_BYTES_XXX".getBytes(StandardCharsets.UTF_8), "AES"),
                        new IvParameterSpec("ABCDEFGHIJKLM_iv".getBytes(StandardCharsets.UTF_8)));
                pw = new String(cipher.doFinal(Base64.getMimeDecoder().decode(pw)), StandardCharsets.UTF_8);
            } catch (Exception e) {
                return new Answer().error("密码格式错误");
            }
        }
        if (pw.isEmpty()) {
            return new Answer().error("新密码不能为空");
        }
        accounts.setPassword(code, pw);
        return new Answer().ok().put("_DATA_", new LinkedHashMap<>());
    }

    private Answer verifyPassword(Map<String, Object> p, Caller c) {
        return accounts.checkPassword(c.user, Json.str(p.get("OLD_PASSWORD")))
                ? new Answer().ok().put("_DATA_", new LinkedHashMap<>()) : new Answer().error("密码错误");
    }

    private Answer adminSetPassword(Map<String, Object> p, Caller c) {
        String code = Json.str(p.get("user_code"));
        if (!code.equals(c.user) || Json.str(p.get("password")).isEmpty()) {
            return new Answer().error("只能修改本人密码");
        }
        accounts.setPassword(code, Json.str(p.get("password")));
        return new Answer().ok().put("_DATA_", new LinkedHashMap<>());
    }

    // ================================================================== address book

    /** A user as the contact the caller sees: the user's columns and the friendship state (UF_FLAG). */
    private Answer userAnswer(String code, Caller c) {
        Map<String, Object> u = accounts.user(code);
        if (u == null) {
            return new Answer().error("无效的用户编码");
        }
        Map<String, Object> contact = contact(u, c.user);
        return new Answer().ok().put("_DATA_", contact);
    }

    private Map<String, Object> contact(Map<String, Object> u, String viewer) {
        Map<String, Object> contact = new LinkedHashMap<>(u);
        contact.remove("_PK_");
        Map<String, Object> rel = store.get("CC_USER_FRIENDS", relationId(viewer, Json.str(u.get("USER_CODE"))));
        contact.put("UF_FLAG", rel == null ? 0 : rel.get("UF_FLAG"));
        if (rel != null) {
            // the contact changes when either the user or the relation does
            if (Json.str(rel.get("S_MTIME")).compareTo(Json.str(contact.get("S_MTIME"))) > 0) {
                contact.put("S_MTIME", rel.get("S_MTIME"));
            }
            for (String k : new String[]{"TOP_CHAT", "STARRED_FRIEND", "HIDE_MY_MSG", "HIDE_PEER_MSG", "BLACKLIST", "NEW_MSG_NOTIFY", "APPLY_MSG"}) {
                if (rel.containsKey(k)) {
                    contact.put(k, rel.get(k));
                }
            }
        }
        return contact;
    }

    /** The address-book node of a user: ID, NAME, PID (the organisation), OTYPE 3. */
    private Map<String, Object> userNode(Map<String, Object> u) {
        Map<String, Object> n = new LinkedHashMap<>();
        n.put("ID", u.get("USER_CODE"));
        n.put("USER_CODE", u.get("USER_CODE"));
        n.put("NAME", u.get("USER_NAME"));
        n.put("PID", u.get("DEPT_CODE"));
        n.put("OTYPE", "3");
        n.put("NODETYPE", "usr");
        n.put("LEAF", "2");
        n.put("DEPT_CODE", u.get("DEPT_CODE"));
        n.put("DEPT_NAME", u.get("DEPT_NAME"));
        n.put("ODEPT_CODE", u.get("ODEPT_CODE"));
        n.put("POST", Json.str(u.get("USER_POST")));
        n.put("MOBILE", Json.str(u.get("USER_MOBILE")));
        n.put("OPHONE", Json.str(u.get("USER_OFFICE_PHONE")));
        n.put("EMAIL", Json.str(u.get("USER_EMAIL")));
        n.put("SEX", Json.str(u.get("USER_SEX")));
        n.put("SORT", u.get("USER_SORT"));
        Map<String, Object> dept = store.get(Accounts.DEPTS, Json.str(u.get("DEPT_CODE")));
        n.put("DEPT_SORT", dept == null ? "" : dept.get("DEPT_SORT"));
        n.put("ENAME", Json.str(u.get("USER_EN_NAME")));
        n.put("SNAME", Json.str(u.get("USER_SHORT_NAME")));
        n.put("PERMISSION_CODE", Json.str(u.get("PERMISSION_CODE"))); // digits: white list, enter group, chat, private info
        n.put("USER_IMG_SRC", Json.str(u.get("USER_IMG_SRC")));
        n.put("S_MTIME", u.get("S_MTIME"));
        return n;
    }

    /** The address-book node of an organisation: OTYPE 2, CATEGORY_TYPE 2 when it has no parent. */
    private Map<String, Object> deptNode(Map<String, Object> d) {
        Map<String, Object> n = new LinkedHashMap<>();
        String parent = Json.str(d.get("DEPT_PCODE"));
        n.put("ID", d.get("DEPT_CODE"));
        n.put("NAME", d.get("DEPT_NAME"));
        n.put("PID", parent);
        n.put("OTYPE", "2");
        n.put("NODETYPE", "dept");
        n.put("CATEGORY_TYPE", parent.isEmpty() ? "2" : "1");
        n.put("DEPT_TYPE", parent.isEmpty() ? "2" : "1");
        n.put("DEPT_CODE", d.get("DEPT_CODE"));
        n.put("DEPT_NAME", d.get("DEPT_NAME"));
        n.put("SORT", d.get("DEPT_SORT"));
        n.put("LEAF", "1");
        n.put("S_MTIME", d.get("S_MTIME"));
        return n;
    }

    private List<Map<String, Object>> childNodes(String parent) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> d : store.all(Accounts.DEPTS)) {
            if (parent.equals(Json.str(d.get("DEPT_PCODE")))) {
                out.add(deptNode(d));
            }
        }
        for (Map<String, Object> u : accounts.users()) {
            if (parent.equals(Json.str(u.get("DEPT_CODE")))) {
                out.add(userNode(u));
            }
        }
        return out;
    }

    /** The groups the caller belongs to, each with the caller's own group settings. */
    private Answer appendAll(Map<String, Object> p, Caller c) {
        List<Object> groups = new ArrayList<>();
        for (Map<String, Object> g : store.all("CC_ORG_GROUP")) {
            if (groupMembers(Json.str(g.get("GROUP_CODE"))).contains(c.user)) {
                groups.add(groupFor(g, c.user));
            }
        }
        String mark = String.valueOf(store.version());
        return new Answer().ok().put("Groups", groups).put("GROUPS_LASTMODIFIED", mark)
                .put("FRIENDS_LASTMODIFIED", mark).put("_DATA_", new ArrayList<>());
    }

    /** Organisations and users changed after lastModifyTime (all of them without one). */
    private Answer orgAppend(Map<String, Object> p, Caller c) {
        long since = Json.num(p.get("lastModifyTime"), 0);
        List<Object> nodes = new ArrayList<>();
        List<Object> deleted = new ArrayList<>();
        for (RecordStore.Change ch : store.changesSince(Arrays.asList(Accounts.DEPTS, Accounts.USERS), since, 0, r -> true)) {
            if (RecordStore.DELETE.equals(ch.action)) {
                deleted.add(ch.id);
            } else {
                nodes.add(Accounts.DEPTS.equals(ch.serv) ? deptNode(ch.data) : userNode(ch.data));
            }
        }
        return new Answer().ok().put("_DATA_", nodes).put("_DEL_CODES", deleted).put("STORE_STRATEGY", "org")
                .put("lastModifyTime", String.valueOf(store.version()));
    }

    /** Users whose name, login name, mobile or organisation holds _FINDSTR_, paged by _PAGE_ or N. */
    private Answer orgSearch(Map<String, Object> p, boolean paged) {
        String find = Json.str(p.get("_FINDSTR_")).toLowerCase(Locale.ROOT);
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> d : paged || find.isEmpty() ? new ArrayList<Map<String, Object>>() : store.all(Accounts.DEPTS)) {
            if (Json.str(d.get("DEPT_NAME")).toLowerCase(Locale.ROOT).contains(find)) {
                hits.add(deptNode(d)); // the mobile search also finds organisations, listed first
            }
        }
        for (Map<String, Object> u : accounts.users()) {
            String text = (Json.str(u.get("USER_NAME")) + " " + Json.str(u.get("LOGIN_NAME")) + " "
                    + Json.str(u.get("USER_MOBILE")) + " " + Json.str(u.get("DEPT_NAME")) + " "
                    + Json.str(u.get("USER_SHORT_NAME"))).toLowerCase(Locale.ROOT);
            if (find.isEmpty() || text.contains(find)) {
                hits.add(userNode(u));
            }
        }
        Answer a = new Answer().ok();
        if (!paged && Json.num(p.get("N"), 0) > 0) {
            hits = hits.subList(0, (int) Math.min(hits.size(), Json.num(p.get("N"), 0)));
        }
        page(a, hits, p);
        return a;
    }

    /** One level of the organisation tree: the children of PID (of the caller's organisation without one). */
    private Answer orgFullData(Map<String, Object> p, Caller c) {
        Map<String, Object> me = accounts.user(c.user);
        String pid = Json.str(p.get("PID"));
        if (pid.isEmpty() && me != null) {
            pid = Json.str(me.get("ODEPT_CODE"));
        }
        Map<String, Object> dept = store.get(Accounts.DEPTS, pid);
        List<Map<String, Object>> tops = new ArrayList<>();
        for (Map<String, Object> d : store.all(Accounts.DEPTS)) {
            if (Json.str(d.get("DEPT_PCODE")).isEmpty()) {
                tops.add(deptNode(d));
            }
        }
        Answer a = new Answer().ok();
        page(a, childNodes(pid), p);
        List<Object> children = Json.list(a.body.get("_DATA_"));
        a.put("CURR_ORG", children).put("CURR_ORG_TITLE", dept == null ? "" : dept.get("DEPT_NAME"))
                .put("ATTENTION_ORG", attentions(c)).put("ATTENTION_ORG_TITLE", "")
                .put("ALL_ORG", tops).put("ALL_ORG_TITLE", "").put("COUNT", children.size())
                .put("P", dept == null ? new LinkedHashMap<>() : deptNode(dept)).put("N", children.size());
        return a;
    }

    /**
     * The organisations to mark as favourites, one level at a time: the top organisations without
     * PID, the departments under PID with one; each with SUBDEPTCOUNT, its departments (people are
     * not listed here).
     */
    private Answer orgOrDept(Map<String, Object> p, Caller c) {
        String pid = Json.str(p.get("PID"));
        Map<String, Object> dept = store.get(Accounts.DEPTS, pid);
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> d : store.all(Accounts.DEPTS)) {
            if (pid.equals(Json.str(d.get("DEPT_PCODE")))) {
                Map<String, Object> n = deptNode(d);
                long subs = childNodes(Json.str(d.get("DEPT_CODE"))).stream().filter(x -> "2".equals(x.get("OTYPE"))).count();
                n.put("SUBDEPTCOUNT", String.valueOf(subs));
                rows.add(n);
            }
        }
        return new Answer().ok().put("_DATA_", rows).put("CURR_ORG_TITLE", dept == null ? "" : dept.get("DEPT_NAME"));
    }

    /** The caller's followed organisations: {ID, NAME, S_MTIME, lastModifyTime}, flat. */
    private List<Map<String, Object>> attentions(Caller c) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : store.find("CC_ORG_ATTENTION", r -> c.user.equals(r.get("USER_CODE")))) {
            out.add(SocketHub.map("ID", r.get("ID"), "NAME", r.get("NAME"), "S_MTIME", r.get("S_MTIME"),
                    "lastModifyTime", String.valueOf(store.version())));
        }
        return out;
    }

    private Answer saveAttentionOrg(Map<String, Object> p, Caller c) {
        String org = Json.str(p.get("ORG_ID"));
        Map<String, Object> dept = store.get(Accounts.DEPTS, org);
        if (dept == null) {
            return new Answer().error("组织不存在");
        }
        String name = Json.str(p.get("ORG_NAME"));
        store.upsert("CC_ORG_ATTENTION", "ATT_ID", c.user + "_" + org, SocketHub.map("ID", org,
                "NAME", name.isEmpty() ? dept.get("DEPT_NAME") : name, "USER_CODE", c.user), c.user);
        return new Answer().ok().put("_DATA_", attentions(c));
    }

    private Answer deleteAttentionOrg(Map<String, Object> p, Caller c) {
        boolean gone = store.delete("CC_ORG_ATTENTION", c.user + "_" + Json.str(p.get("ORG_ID"))) != null;
        return gone ? new Answer().ok().put("_DATA_", attentions(c)) : new Answer().error("未关注该组织");
    }

    /**
     * Without ORG_ID: the followed organisations in _DATA_. With ORG_ID / lastModifyTime (parallel
     * comma lists): the address-book nodes changed since the oldest time, flat (strings and numbers
     * only, as the client streams them), the deleted codes and the followed organisations.
     */
    private Answer orgIncrementData(Map<String, Object> p, Caller c) {
        Map<String, Object> me = accounts.user(c.user);
        Answer a = new Answer().ok().put("_CURRENT_ORG_ID_", me == null ? "" : Json.str(me.get("ODEPT_CODE")));
        if (!p.containsKey("ORG_ID")) {
            return a.put("_DATA_", attentions(c));
        }
        long since = Long.MAX_VALUE;
        for (Object t : Json.list(p.get("lastModifyTime"))) {
            since = Math.min(since, Json.num(t, 0));
        }
        Answer changed = orgAppend(SocketHub.map("lastModifyTime", since == Long.MAX_VALUE ? 0 : since), c);
        List<Object> dels = new ArrayList<>();
        for (Object d : Json.list(changed.body.get("_DEL_CODES"))) {
            dels.add(Json.str(d));
        }
        List<Object> delCodes = new ArrayList<>();
        if (!dels.isEmpty()) {
            delCodes.add(String.join(",", dels.stream().map(String::valueOf).toArray(String[]::new)));
        }
        return a.put("_DEL_CODES", delCodes).put("_ATTENTION_ORG_", attentions(c)).put("_DATA_", changed.body.get("_DATA_"));
    }

    private Answer dict(Map<String, Object> p, Caller c) {
        String dictId = Json.str(p.get("DICT_ID"));
        String parent = Json.str(p.containsKey("NODE") ? p.get("NODE") : p.get("PID"));
        List<Map<String, Object>> child;
        if ("SY_ORG_DEPT".equals(dictId)) {
            child = new ArrayList<>();
            for (Map<String, Object> d : store.all(Accounts.DEPTS)) {
                if (parent.equals(Json.str(d.get("DEPT_PCODE")))) {
                    Map<String, Object> n = deptNode(d);
                    boolean leaf = childNodes(Json.str(d.get("DEPT_CODE"))).stream().noneMatch(x -> "2".equals(x.get("OTYPE")));
                    n.put("LEAF", leaf ? "2" : "1");
                    child.add(n);
                }
            }
        } else if (dictId.contains("AddressDict")) {
            Map<String, Object> me = accounts.user(c.user);
            if (parent.isEmpty() && me != null) {
                parent = Json.str(me.get("ODEPT_CODE"));
            }
            child = childNodes(parent);
        } else {
            return new Answer().error("字典不存在：" + dictId);
        }
        Map<String, Object> dept = store.get(Accounts.DEPTS, parent);
        List<Object> sub = new ArrayList<>();
        for (Map<String, Object> n : child) {
            if ("2".equals(n.get("OTYPE"))) {
                sub.addAll(childNodes(Json.str(n.get("ID"))));
            }
        }
        return new Answer().ok().put("CHILD", child).put("SUBCHILD", sub)
                .put("ODEPT_FULL_NAME", dept == null ? "" : dept.get("DEPT_NAME")).put("_DATA_", child);
    }

    /** Saves (or deletes) the caller's record about one other party, keyed by owner and party; ID is the party. */
    private Answer ownPair(String table, Caller c, String party, Map<String, Object> p, boolean save) {
        if (party.isEmpty()) {
            return new Answer().error("缺少参数");
        }
        String key = c.user + "_" + party;
        if (!save) {
            return store.delete(table, key) == null ? new Answer().error("记录不存在")
                    : new Answer().ok().put("_DATA_", new LinkedHashMap<>());
        }
        Map<String, Object> f = fields(p);
        f.put("ID", party);
        return new Answer().ok().record(store.upsert(table, "PAIR_ID", key, f, c.user));
    }

    // ================================================================== groups

    /** The user codes in the group's MEMBERLIST (a JSON array text of member objects). */
    List<String> groupMembers(String groupCode) {
        Map<String, Object> g = store.get("CC_ORG_GROUP", groupCode);
        List<String> out = new ArrayList<>();
        if (g != null) {
            for (Object m : Json.list(g.get("MEMBERLIST"))) {
                String code = m instanceof Map ? Json.str(((Map<?, ?>) m).get("USER_CODE")) : Json.str(m);
                if (!code.isEmpty()) {
                    out.add(code);
                }
            }
        }
        return out;
    }

    private Map<String, Object> member(String code) {
        Map<String, Object> u = accounts.user(code);
        if (u == null) {
            return null;
        }
        return SocketHub.map("USER_CODE", code, "USER_NAME", u.get("USER_NAME"), "NICK_NAME", Json.str(u.get("NICK_NAME")),
                "DEPT_NAME", u.get("DEPT_NAME"), "USER_POST", Json.str(u.get("USER_POST")));
    }

    /** The group as one member sees it: S_FLAG 1 for members (2 else) and the member's own settings. */
    private Map<String, Object> groupFor(Map<String, Object> g, String user) {
        Map<String, Object> out = Json.copy(g);
        String code = Json.str(g.get("GROUP_CODE"));
        out.put("S_FLAG", groupMembers(code).contains(user) ? 1 : 2);
        Map<String, Object> mine = store.get("CC_ORG_GROUP_USER", code + "_" + user);
        if (mine != null) {
            for (String k : new String[]{"GU_ALERT", "TOP_CHAT", "GROUP_SHOW", "GU_ADMIN"}) {
                if (mine.containsKey(k)) {
                    out.put(k, mine.get(k));
                }
            }
        }
        return out;
    }

    private Answer createGroup(Map<String, Object> p, Caller c, int type) {
        Set<String> codes = new LinkedHashSet<>();
        codes.add(c.user);
        for (Object code : Json.list(p.get("userCodes"))) {
            codes.add(Json.str(code));
        }
        List<Object> members = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String code : codes) {
            Map<String, Object> m = member(code);
            if (m == null) {
                return new Answer().error("无效的用户编码：" + code);
            }
            members.add(m);
            names.add(Json.str(m.get("USER_NAME")));
        }
        String name = Json.str(p.get("GROUP_NAME"));
        if (name.isEmpty()) {
            name = String.join("、", names.subList(0, Math.min(3, names.size())));
        }
        Map<String, Object> g = new LinkedHashMap<>();
        g.put("GROUP_NAME", name);
        g.put("NAME", name);
        g.put("GROUP_MEMO", Json.str(p.get("GROUP_MEMO")));
        g.put("GROUP_TYPE", type);
        g.put("MEMBERLIST", Json.write(members));
        g.put("MEMBER_COUNT", members.size());
        g.put("ADMINS", c.user);
        g.put("ANAMES", names.get(0));
        Map<String, Object> saved = store.upsert("CC_ORG_GROUP", "GROUP_CODE", null, g, c.user);
        groupReload(Json.str(saved.get("GROUP_CODE")), codes, c);
        return new Answer().ok().put("_DATA_", groupFor(saved, c.user));
    }

    private Answer getGroup(Map<String, Object> p, Caller c) {
        Map<String, Object> g = store.get("CC_ORG_GROUP", Json.str(p.get("_PK_")));
        if (g == null) {
            return new Answer().error("群组不存在");
        }
        return new Answer().ok().record(groupFor(g, c.user));
    }

    private Answer changeMembers(Map<String, Object> p, Caller c, boolean add) {
        String code = Json.str(p.get("_PK_"));
        Map<String, Object> g = store.get("CC_ORG_GROUP", code);
        if (g == null) {
            return new Answer().error("群组不存在");
        }
        List<String> before = groupMembers(code);
        if (!before.contains(c.user)) {
            return new Answer().error("不是群成员");
        }
        Set<String> after = new LinkedHashSet<>(before);
        for (Object u : Json.list(p.get("userCodes"))) {
            if (add) {
                if (accounts.user(Json.str(u)) == null) {
                    return new Answer().error("无效的用户编码：" + u);
                }
                after.add(Json.str(u));
            } else {
                after.remove(Json.str(u));
            }
        }
        Map<String, Object> saved = setMembers(code, after, c.user);
        Set<String> told = new LinkedHashSet<>(before);
        told.addAll(after);
        groupReload(code, told, c);
        return new Answer().ok().record(groupFor(saved, c.user));
    }

    private Map<String, Object> setMembers(String code, Collection<String> codes, String user) {
        List<Object> members = new ArrayList<>();
        for (String m : codes) {
            Map<String, Object> mm = member(m);
            if (mm != null) {
                members.add(mm);
            }
        }
        return store.upsert("CC_ORG_GROUP", "GROUP_CODE", code,
                SocketHub.map("MEMBERLIST", Json.write(members), "MEMBER_COUNT", members.size()), user);
    }

    private Answer saveGroup(Map<String, Object> p, Caller c) {
        String code = Json.str(p.get("_PK_"));
        if (store.get("CC_ORG_GROUP", code) == null || !groupMembers(code).contains(c.user)) {
            return new Answer().error("群组不存在");
        }
        Map<String, Object> change = fields(p);
        change.remove("MEMBERLIST");
        change.remove("GROUP_CODE");
        Map<String, Object> saved = store.upsert("CC_ORG_GROUP", "GROUP_CODE", code, change, c.user);
        groupReload(code, groupMembers(code), c);
        return new Answer().ok().record(groupFor(saved, c.user));
    }

    private Answer quitGroup(Map<String, Object> p, Caller c) {
        String code = Json.str(p.get("_PK_"));
        List<String> before = groupMembers(code);
        if (!before.remove(c.user)) {
            return new Answer().error("不是群成员");
        }
        setMembers(code, before, null);
        store.delete("CC_ORG_GROUP_USER", code + "_" + c.user);
        groupReload(code, before, c);
        return new Answer().ok().put("_DATA_", new LinkedHashMap<>());
    }

    private Answer updateRight(Map<String, Object> p, Caller c) {
        String code = Json.str(p.get("GROUP_ID"));
        Map<String, Object> g = store.get("CC_ORG_GROUP", code);
        if (g == null || !groupMembers(code).contains(c.user)) {
            return new Answer().error("群组不存在");
        }
        boolean admin = "1".equals(Json.str(p.get("GU_ADMIN")));
        Set<String> admins = new LinkedHashSet<>();
        for (Object a : Json.list(g.get("ADMINS"))) {
            admins.add(Json.str(a));
        }
        for (Object u : Json.list(p.get("USER_CODES"))) {
            store.upsert("CC_ORG_GROUP_USER", "ID", code + "_" + u, SocketHub.map("GROUP_CODE", code,
                    "USER_CODE", Json.str(u), "GU_ADMIN", admin ? 1 : 2), Json.str(u));
            if (admin) {
                admins.add(Json.str(u));
            } else {
                admins.remove(Json.str(u));
            }
        }
        store.upsert("CC_ORG_GROUP", "GROUP_CODE", code, SocketHub.map("ADMINS", String.join(",", admins)), c.user);
        groupReload(code, groupMembers(code), c);
        return new Answer().ok().put("_DATA_", new LinkedHashMap<>());
    }

    private Answer updateGroupSetting(Map<String, Object> p, Caller c) {
        String code = Json.str(p.containsKey("GROUP_CODE") ? p.get("GROUP_CODE") : p.get("GROUP_ID"));
        if (!groupMembers(code).contains(c.user)) {
            return new Answer().error("不是群成员");
        }
        Map<String, Object> change = fields(p);
        change.put("GROUP_CODE", code);
        change.put("USER_CODE", c.user);
        return new Answer().ok().record(store.upsert("CC_ORG_GROUP_USER", "ID", code + "_" + c.user, change, c.user));
    }

    private void groupReload(String code, Collection<String> users, Caller c) {
        for (String u : users) {
            hub.pushEvent(u, "GROUP_RELOAD", SocketHub.map("DATA_ID", code), c.user, u.equals(c.user) ? c.device : null);
        }
    }

    // ================================================================== friends

    /** The relation record of one user towards another: USER_CODE's view of FRIEND_USER_CODE. */
    private static String relationId(String user, String friend) {
        return user + "_" + friend;
    }

    private Answer friendApply(Map<String, Object> p, Caller c) {
        String target = Json.str(p.get("FRIEND_USER_CODE"));
        Map<String, Object> t = accounts.user(target);
        Map<String, Object> me = accounts.user(c.user);
        if (t == null || target.equals(c.user)) {
            return new Answer().error("无效的用户编码");
        }
        String msg = Json.str(p.get("APPLY_MSG"));
        Map<String, Object> mine = store.get("CC_USER_FRIENDS", relationId(c.user, target));
        int myFlag = mine != null && Json.num(mine.get("UF_FLAG"), 0) == 1 ? 1 : 0;
        store.upsert("CC_USER_FRIENDS", "ID", relationId(c.user, target), SocketHub.map("USER_CODE", c.user,
                "FRIEND_USER_CODE", target, "UF_FLAG", myFlag, "HIDE_MY_MSG", Json.str(p.get("HIDE_MY_MSG"))), c.user);
        // the target sees a pending request (3 until accepted)
        Map<String, Object> theirs = store.upsert("CC_USER_FRIENDS", "ID", relationId(target, c.user),
                SocketHub.map("USER_CODE", target, "FRIEND_USER_CODE", c.user, "UF_FLAG", 3, "APPLY_MSG", msg), target);
        Map<String, Object> data = contact(me, target);
        data.put("APPLY_MSG", msg);
        hub.pushEvent(target, "NEW_FRIEND", SocketHub.map("DATA_ID", theirs.get("ID"), "_DATA", Json.write(data)), c.user, null);
        return new Answer().ok().put("_DATA_", new LinkedHashMap<>());
    }

    private Answer friendAccept(Map<String, Object> p, Caller c) {
        String applicant = Json.str(p.get("applyUser"));
        if (store.get("CC_USER_FRIENDS", relationId(c.user, applicant)) == null) {
            return new Answer().error("没有该好友申请");
        }
        store.upsert("CC_USER_FRIENDS", "ID", relationId(c.user, applicant), SocketHub.map("UF_FLAG", 1), c.user);
        store.upsert("CC_USER_FRIENDS", "ID", relationId(applicant, c.user), SocketHub.map("USER_CODE", applicant,
                "FRIEND_USER_CODE", c.user, "UF_FLAG", 1), applicant);
        hub.pushEvent(applicant, "FRIEND_RELOAD", SocketHub.map("DATA_ID", c.user), c.user, null);
        hub.pushEvent(c.user, "FRIEND_RELOAD", SocketHub.map("DATA_ID", applicant), c.user, c.device);
        return new Answer().ok().put("_DATA_", new LinkedHashMap<>());
    }

    private Answer friendDelete(Map<String, Object> p, Caller c) {
        String friend = Json.str(p.get("friendUser"));
        if (store.get("CC_USER_FRIENDS", relationId(c.user, friend)) == null) {
            return new Answer().error("不是好友");
        }
        store.upsert("CC_USER_FRIENDS", "ID", relationId(c.user, friend), SocketHub.map("UF_FLAG", 2), c.user);
        if (store.get("CC_USER_FRIENDS", relationId(friend, c.user)) != null) {
            store.upsert("CC_USER_FRIENDS", "ID", relationId(friend, c.user), SocketHub.map("UF_FLAG", 3), friend);
            hub.pushEvent(friend, "FRIEND_RELOAD", SocketHub.map("DATA_ID", c.user), c.user, null);
        }
        hub.pushEvent(c.user, "FRIEND_RELOAD", SocketHub.map("DATA_ID", friend), c.user, c.device);
        return new Answer().ok().put("_DATA_", new LinkedHashMap<>());
    }

    /** The caller's relations changed after VERSION, each as the friend's contact (DELETE once removed). */
    private Answer queryFriend(Map<String, Object> p, Caller c) {
        long since = Json.num(p.get("VERSION"), 0);
        List<Object> out = new ArrayList<>();
        for (RecordStore.Change ch : store.changesSince(Collections.singleton("CC_USER_FRIENDS"), since, 0,
                r -> c.user.equals(r.get("USER_CODE")))) {
            String friend = Json.str(ch.data.get("FRIEND_USER_CODE"));
            Map<String, Object> u = accounts.user(friend);
            if (u == null) {
                continue;
            }
            Map<String, Object> data = contact(u, c.user);
            data.put("FRIEND_USER_CODE", friend);
            boolean gone = RecordStore.DELETE.equals(ch.action) || Json.num(ch.data.get("UF_FLAG"), 0) == 2;
            out.add(SocketHub.map("ACTION", gone ? RecordStore.DELETE : RecordStore.ADD, "DATA", Json.write(data),
                    "SERV_ID", "CC_USER_FRIENDS", "LAST_MODIFIED", ch.seq));
        }
        return new Answer().ok().put("_DATA_", out).put("VERSION", String.valueOf(store.version()));
    }

    private Answer friendCodesWithSetting(Map<String, Object> p, Caller c) {
        String item = Json.str(p.get("SETTING_ITEM"));
        List<Object> codes = new ArrayList<>();
        for (Map<String, Object> r : store.find("CC_USER_FRIENDS", r -> c.user.equals(r.get("USER_CODE")))) {
            if (!item.isEmpty() && "1".equals(Json.str(r.get(item)))) {
                codes.add(r.get("FRIEND_USER_CODE"));
            }
        }
        StringBuilder joined = new StringBuilder(); // the moments blacklist reads them comma-joined
        for (Object code : codes) {
            joined.append(joined.length() == 0 ? "" : ",").append(code);
        }
        return new Answer().ok().put("_DATA_", codes).put("userCodes", joined.toString());
    }

    private Answer friendBatchSetting(Map<String, Object> p, Caller c) {
        Map<String, Object> change = fields(p);
        change.remove("friendUsers");
        int n = 0;
        for (Object f : Json.list(p.get("friendUsers"))) {
            if (store.get("CC_USER_FRIENDS", relationId(c.user, Json.str(f))) != null) {
                store.upsert("CC_USER_FRIENDS", "ID", relationId(c.user, Json.str(f)), change, c.user);
                n++;
            }
        }
        return new Answer().ok().put("_OKCOUNT_", n).put("_DATA_", new ArrayList<>());
    }

    // ================================================================== sync, apps, notes, tags, tasks, feeds

    /**
     * The changes of the tables after the watermark sent under markKey (a sequence number, or an
     * S_MTIME text), as {SERV_ID, ACTION, DATA_ID, LAST_MODIFIED, DATA}, and the new watermark as VERSION.
     */
    private Answer changes(List<String> tables, Map<String, Object> p, Caller c, String markKey, Predicate<Map<String, Object>> extra) {
        String mark = Json.str(p.get(markKey));
        long since = Json.num(mark, -1);
        boolean byTime = since < 0 && !mark.isEmpty();
        int limit = (int) Json.num(p.get("COUNT"), 0);
        if (limit <= 0) {
            limit = 50;
        }
        Predicate<Map<String, Object>> visible = r -> (extra == null || extra.test(r)) && visible(tables.get(0), r, c.user)
                && (!byTime || Json.str(r.get("S_MTIME")).compareTo(mark) > 0);
        List<RecordStore.Change> list = store.changesSince(tables, Math.max(0, since), limit, visible);
        List<Object> out = new ArrayList<>();
        for (RecordStore.Change ch : list) {
            out.add(SocketHub.map("SERV_ID", ch.serv, "ACTION", ch.action, "DATA_ID", ch.id, "LAST_MODIFIED", ch.seq,
                    "DATA", ch.data));
        }
        long last = list.isEmpty() ? store.version() : list.get(list.size() - 1).seq;
        return new Answer().ok().put("_DATA_", out).put("VERSION", String.valueOf(last))
                .put("lastModifyTime", String.valueOf(last));
    }

    private Answer getNote(Map<String, Object> p, Caller c) {
        Map<String, Object> note = store.get("CC_NOTE_NOTE", Json.str(p.get("NOTE_ID")));
        if (note == null || !visible("CC_NOTE_NOTE", note, c.user)) {
            return new Answer().error("笔记不存在");
        }
        Answer a = new Answer().ok();
        // no _DATA_ when the client's copy (VERSION = its S_MTIME) is current
        if (!Json.str(note.get("S_MTIME")).equals(Json.str(p.get("VERSION")))) {
            a.put("_DATA_", note);
        }
        return a;
    }

    private Answer appServAndSubscribers(Map<String, Object> p, Caller c) {
        long since = Json.num(p.get("VERSION"), 0);
        List<Object> serv = new ArrayList<>();
        for (Map<String, Object> app : store.all("CC_OPEN_APP_DEF")) {
            if ("SERV".equals(app.get("ACCESS_TYPE"))) {
                Map<String, Object> mine = Json.copy(app);
                mine.put("AU_FLAG", subscribed(app, c.user) ? 1 : 2);
                serv.add(mine);
            }
        }
        List<Object> changed = new ArrayList<>();
        for (RecordStore.Change ch : store.changesSince(Collections.singleton("CC_OPEN_APP_DEF"), since, 0, r -> true)) {
            Map<String, Object> app = Json.copy(ch.data);
            boolean subscribed = subscribed(app, c.user);
            app.put("AU_FLAG", RecordStore.DELETE.equals(ch.action) || !subscribed ? 2 : 1);
            changed.add(app);
        }
        return new Answer().ok().put("SERV_LIST", serv).put("_DATA_", changed).put("VERSION", String.valueOf(store.version()));
    }

    private List<Object> usualApps(Caller c) {
        List<Object> apps = new ArrayList<>();
        Map<String, Object> mine = store.get("CC_APP_MOBILE_WORK_USUALLY", c.user);
        if (mine != null) {
            for (Object id : Json.list(mine.get("APP_IDS"))) {
                Map<String, Object> app = store.get("CC_OPEN_APP_DEF", Json.str(id));
                if (app != null) {
                    apps.add(app);
                }
            }
        }
        apps.addAll(AppStore.switchedOn(store, c.user));
        return apps;
    }

    private Answer saveUsualApps(Map<String, Object> p, Caller c) {
        Map<String, Object> mine = store.get("CC_APP_MOBILE_WORK_USUALLY", c.user);
        Set<String> ids = new LinkedHashSet<>();
        if (mine != null) {
            for (Object id : Json.list(mine.get("APP_IDS"))) {
                ids.add(Json.str(id));
            }
        }
        for (Object id : Json.list(p.get("DEL_IDS"))) {
            ids.remove(Json.str(id));
        }
        for (Object id : Json.list(p.get("ADD_IDS"))) {
            ids.add(Json.str(id));
        }
        store.upsert("CC_APP_MOBILE_WORK_USUALLY", "USER_CODE", c.user, SocketHub.map("APP_IDS", new ArrayList<>(ids)), c.user);
        return new Answer().ok().put("_DATA_", usualApps(c));
    }

    private Answer editTag(Map<String, Object> p, Caller c) {
        String servId = Json.str(p.get("SERV_ID"));
        Map<String, Object> tag = store.upsert("CC_COMM_TAGS", "TAG_ID", Json.str(p.get("TAG_ID")),
                SocketHub.map("TAG_NAME", Json.str(p.get("TAG_NAME")), "SERV_ID", servId, "USER_CODE", c.user,
                        "IS_PUBLIC", Json.str(p.get("IS_PUBLIC"))), c.user);
        String tagId = Json.str(tag.get("TAG_ID"));
        List<Object> added = new ArrayList<>();
        for (Object u : Json.list(p.get("ADD_MEMBERS"))) {
            Map<String, Object> member = accounts.user(Json.str(u));
            added.add(store.upsert("CC_COMM_TAGS_REFERENCE", "ID", tagId + "_" + u,
                    SocketHub.map("TAG_ID", tagId, "USER_CODE", Json.str(u), "SERV_ID", servId, "OWNER", c.user,
                            "USER_NAME", member == null ? "" : Json.str(member.get("USER_NAME"))), c.user));
        }
        for (Object u : Json.list(p.get("REMOVE_MEMBERS"))) {
            store.delete("CC_COMM_TAGS_REFERENCE", tagId + "_" + u);
        }
        tag = store.upsert("CC_COMM_TAGS", "TAG_ID", tagId, SocketHub.map("TAG_REF_COUNT",
                store.find("CC_COMM_TAGS_REFERENCE", r -> tagId.equals(r.get("TAG_ID"))).size()), c.user);
        return new Answer().ok().put("TAG_DATA", Json.write(tag)).put("ADD_USER_DATA", Json.write(added)).put("_DATA_", tag);
    }

    private Answer deleteTag(Map<String, Object> p, Caller c) {
        String tagId = Json.str(p.get("TAG_ID"));
        Map<String, Object> tag = store.get("CC_COMM_TAGS", tagId);
        if (tag == null || !c.user.equals(tag.get("S_USER"))) {
            return new Answer().error("标签不存在");
        }
        for (Map<String, Object> ref : store.find("CC_COMM_TAGS_REFERENCE", r -> tagId.equals(r.get("TAG_ID")))) {
            store.delete("CC_COMM_TAGS_REFERENCE", Json.str(ref.get("ID")));
        }
        store.delete("CC_COMM_TAGS", tagId);
        return new Answer().ok().put("_DATA_", new LinkedHashMap<>());
    }

    /** A "mass" message stored under the tag (the app itself sends each member the chat message). */
    private Answer saveTagMessage(Map<String, Object> p, Caller c) {
        Map<String, Object> msg = fields(p);
        msg.put("FROM_ID", c.user);
        Map<String, Object> saved = store.upsert("CC_COMM_TAGS_MESSAGE", "ID", null, msg, c.user);
        return new Answer().ok().record(saved);
    }

    /** A task and its member list; ADD_MEMBERS / REMOVE_MEMBERS are comma lists of user codes. */
    private Answer saveTask(Map<String, Object> p, Caller c) {
        String id = Json.str(p.get("ID"));
        Map<String, Object> old = id.isEmpty() ? null : store.get("CC_OPEN_TASK", id);
        if (old != null && !visible("CC_OPEN_TASK", old, c.user)) {
            return new Answer().error("任务不存在");
        }
        Map<String, Object> change = fields(p);
        change.remove("MEMBERS");
        change.remove("ADD_MEMBERS");
        change.remove("REMOVE_MEMBERS");
        Map<String, Object> task = store.upsert("CC_OPEN_TASK", "ID", id, change, c.user);
        String taskId = Json.str(task.get("ID"));
        if (old == null) {
            addTaskMember(taskId, c.user, 1);
        }
        List<Object> added = new ArrayList<>();
        for (Object u : Json.list(p.get("ADD_MEMBERS"))) {
            if (accounts.user(Json.str(u)) != null) {
                added.add(addTaskMember(taskId, Json.str(u), 3));
            }
        }
        for (Object u : Json.list(p.get("REMOVE_MEMBERS"))) {
            store.delete("CC_OPEN_TASK_USER", taskId + "_" + u);
        }
        task = store.upsert("CC_OPEN_TASK", "ID", taskId, SocketHub.map("MEMBERS", taskMembers(taskId)), c.user);
        taskChangelog(taskId, old == null, p, added, c);
        for (Object m : Json.list(task.get("MEMBERS"))) {
            String u = Json.str(((Map<?, ?>) m).get("MEMBER_CODE"));
            hub.pushEvent(u, "CC_OPEN_TASK", SocketHub.map("servId", "CC_OPEN_TASK", "dataId", taskId, "action", "taskModified",
                    "title", Json.str(task.get("NAME")), "operatorName", Json.str(accounts.user(c.user).get("USER_NAME")),
                    "from", c.user), c.user, u.equals(c.user) ? c.device : null);
        }
        // a member taken out of the circle is told so (his app drops the circle)
        List<String> removed = new ArrayList<>();
        for (Object u : Json.list(p.get("REMOVE_MEMBERS"))) {
            removed.add(Json.str(u));
        }
        for (String u : removed) {
            hub.pushEvent(u, "CC_OPEN_TASK", SocketHub.map("servId", "CC_OPEN_TASK", "dataId", taskId, "action", "taskMemberModified",
                    "REMOVE_MEMBERS", String.join(",", removed), "operatorName", Json.str(accounts.user(c.user).get("USER_NAME")),
                    "from", c.user), c.user, null);
        }
        Map<String, Object> answer = new LinkedHashMap<>(task);
        answer.put("ADD_MEMBERS", added);
        return new Answer().ok().put("_DATA_", answer);
    }

    /**
     * The task's change log (CC_OPEN_TASK_CHANGELOG, read by getTaskChangelog): one entry for each kind of change
     * the save made, with its operator, at the time in millis (LAST_MODIFIED).
     */
    private long lastChange;

    private void taskChangelog(String taskId, boolean created, Map<String, Object> p, List<Object> added, Caller c) {
        Map<String, Object> operator = SocketHub.map("USER_ID", c.user, "USER_NAME", accounts.user(c.user).get("USER_NAME"));
        Map<String, String> actions = new LinkedHashMap<>();
        actions.put("NAME", "MODIFIED_TASK_NAME");
        actions.put("CONTENT", "MODIFIED_TASK_TEXT");
        actions.put("COVER_IMAGE_ID", "MODIFIED_TASK_COVERIMAGE");
        actions.put("ICON_ID", "MODIFIED_TASK_ICON");
        List<String> done = new ArrayList<>();
        if (created) {
            done.add("ADD");
        } else {
            actions.forEach((key, action) -> { if (p.containsKey(key)) done.add(action); });
        }
        List<Object> names = new ArrayList<>();
        for (Object m : added) {
            names.add(((Map<?, ?>) m).get("MEMBER_NAME"));
        }
        if (!created && (!added.isEmpty() || !Json.str(p.get("REMOVE_MEMBERS")).isEmpty())) {
            done.add("MODIFIED_MEMBERS");
        }
        for (String action : done) {
            store.upsert("CC_OPEN_TASK_CHANGELOG", "ID", null, SocketHub.map("TASK_ID", taskId, "ACTION", action,
                    "LAST_MODIFIED", lastChange = Math.max(System.currentTimeMillis(), lastChange + 1), "DATA", SocketHub.map("OPERATOR", operator,
                    "ADD_MEMBER_NAMES", String.join(",", names.stream().map(Json::str).toArray(String[]::new)))), c.user);
        }
    }

    /** A page of the task's change log for a member, newest first, older than LAST_MODIFIED when given. */
    private Answer taskChangelog(Map<String, Object> p, Caller c) {
        String taskId = Json.str(p.get("TASK_ID"));
        if (store.get("CC_OPEN_TASK_USER", taskId + "_" + c.user) == null) {
            return new Answer().error("任务不存在");
        }
        long before = Json.num(p.get("LAST_MODIFIED"), Long.MAX_VALUE);
        List<Map<String, Object>> log = store.find("CC_OPEN_TASK_CHANGELOG",
                r -> taskId.equals(r.get("TASK_ID")) && Json.num(r.get("LAST_MODIFIED"), 0) < before);
        Collections.reverse(log);
        return new Answer().ok().put("_DATA_", limit(log, p));
    }

    private Map<String, Object> addTaskMember(String taskId, String user, int type) {
        Map<String, Object> u = accounts.user(user);
        return store.upsert("CC_OPEN_TASK_USER", "ID", taskId + "_" + user, SocketHub.map("TASK_ID", taskId,
                "MEMBER_CODE", user, "MEMBER_NAME", u == null ? "" : u.get("USER_NAME"), "MEMBER_TYPE", type), user);
    }

    private List<Object> taskMembers(String taskId) {
        return new ArrayList<>(store.find("CC_OPEN_TASK_USER", r -> taskId.equals(r.get("TASK_ID"))));
    }

    private Answer quitTask(Map<String, Object> p, Caller c) {
        String taskId = Json.str(p.get("ID"));
        if (store.delete("CC_OPEN_TASK_USER", taskId + "_" + c.user) == null) {
            return new Answer().error("不是任务成员");
        }
        store.upsert("CC_OPEN_TASK", "ID", taskId, SocketHub.map("MEMBERS", taskMembers(taskId)), null);
        return new Answer().ok().put("_DATA_", new LinkedHashMap<>());
    }

    /**
     * The feed services (work circle and task feeds): feeds in CC_OPEN_FEED, comments in
     * CC_OPEN_FEED_COMMENT, likes in CC_OPEN_FEED_LIKE; a feed is answered with its LIKE_USERS and COMMENTS.
     */
    private void feeds(String serv, String... acts) {
        Map<String, Handler> h = new HashMap<>();
        h.put("querySync", (p, c) -> changes(Arrays.asList("CC_OPEN_FEED", "CC_OPEN_FEED_COMMENT", "CC_OPEN_FEED_LIKE"),
                p, c, "VERSION", r -> feedOf(r, serv, Json.str(p.get("DATA_ID"))) && seesMoment(r, c.user)));
        h.put("addFeed", (p, c) -> {
            Map<String, Object> f = fields(p);
            f.remove("SEND_STATE"); // the client's own sending state (3: saved locally, not yet sent)
            f.put("OWNER", c.user);
            f.put("FEED_SERV", serv);
            Map<String, Object> saved = store.upsert("CC_OPEN_FEED", "ID", Json.str(p.get("ID")), f, c.user);
            if ("CC_OPEN_TASK_FEED".equals(serv) || "CC_COMM_MOMENT".equals(serv)) {
                newFeedNotice(serv, saved, c);
            }
            return new Answer().ok().put("_DATA_", fullFeed(saved));
        });
        h.put("save", h.get("addFeed"));
        h.put("addComment", (p, c) -> {
            if (store.get("CC_OPEN_FEED", Json.str(p.get("FEED_ID"))) == null) {
                return new Answer().error("动态不存在");
            }
            Map<String, Object> f = fields(p);
            f.put("USER_CODE", c.user);
            f.put("USER_NAME", accounts.user(c.user).get("USER_NAME"));
            Map<String, Object> saved = store.upsert("CC_OPEN_FEED_COMMENT", "ID", Json.str(p.get("ID")), f, c.user);
            touchFeed(Json.str(p.get("FEED_ID")));
            feedNotice(serv, saved, "comment", c);
            return new Answer().ok().put("_DATA_", saved);
        });
        h.put("like", (p, c) -> {
            if (store.get("CC_OPEN_FEED", Json.str(p.get("FEED_ID"))) == null) {
                return new Answer().error("动态不存在");
            }
            Map<String, Object> f = SocketHub.map("FEED_ID", Json.str(p.get("FEED_ID")), "USER_CODE", c.user,
                    "USER_NAME", accounts.user(c.user).get("USER_NAME"), "TIME_MILLIS", System.currentTimeMillis());
            Map<String, Object> saved = store.upsert("CC_OPEN_FEED_LIKE", "ID", Json.str(p.get("ID")), f, c.user);
            touchFeed(Json.str(p.get("FEED_ID")));
            feedNotice(serv, saved, "like", c);
            return new Answer().ok().put("_DATA_", saved);
        });
        h.put("unlike", (p, c) -> {
            String feed = Json.str(p.get("FEED_ID"));
            int n = 0;
            for (Map<String, Object> l : store.find("CC_OPEN_FEED_LIKE", r -> feed.equals(r.get("FEED_ID")) && c.user.equals(r.get("USER_CODE")))) {
                store.delete("CC_OPEN_FEED_LIKE", Json.str(l.get("ID")));
                n++;
            }
            touchFeed(feed);
            return new Answer().ok().put("_OKCOUNT_", n).put("_DATA_", new LinkedHashMap<>());
        });
        Handler deleteComment = (p, c) -> {
            Map<String, Object> cm = store.get("CC_OPEN_FEED_COMMENT", Json.str(p.get("ID")));
            if (cm == null || !c.user.equals(cm.get("USER_CODE"))) {
                return new Answer().error("评论不存在");
            }
            store.delete("CC_OPEN_FEED_COMMENT", Json.str(p.get("ID")));
            touchFeed(Json.str(cm.get("FEED_ID")));
            return new Answer().ok().put("_DATA_", new LinkedHashMap<>());
        };
        h.put("deleteComment", deleteComment);
        Handler deleteFeed = (p, c) -> {
            Map<String, Object> f = store.get("CC_OPEN_FEED", Json.str(p.get("ID")));
            if (f == null || !c.user.equals(f.get("OWNER"))) {
                return new Answer().error("动态不存在");
            }
            store.delete("CC_OPEN_FEED", Json.str(p.get("ID")));
            return new Answer().ok().put("_DATA_", new LinkedHashMap<>());
        };
        h.put("deleteFeed", deleteFeed);
        h.put("delete", deleteFeed);
        h.put("getFeed", (p, c) -> {
            Map<String, Object> f = store.get("CC_OPEN_FEED", Json.str(p.get("ID")));
            return f == null || !seesMoment(f, c.user) ? new Answer().ok().put("_DATA_", SocketHub.map("DELETE", true))
                    : new Answer().ok().put("_DATA_", fullFeed(f));
        });
        Handler more = (p, c) -> {
            List<Map<String, Object>> all = feedsOf(serv, Json.str(p.get("DATA_ID")), null, c.user);
            String cursor = Json.str(p.get("ID"));
            if (!cursor.isEmpty() && store.get("CC_OPEN_FEED", cursor) == null) {
                return new Answer().ok().put("_DATA_", SocketHub.map("DELETE", true));
            }
            int from = 0;
            for (int i = 0; i < all.size(); i++) {
                if (all.get(i).get("ID").equals(cursor)) {
                    from = i + 1;
                }
            }
            return new Answer().ok().put("_DATA_", limit(all.subList(Math.min(from, all.size()), all.size()), p));
        };
        h.put("getMoreFeeds", more);
        h.put("getFeeds", more);
        h.put("getUserFeeds", (p, c) -> {
            String owner = Json.str(p.containsKey("USER_CODE") ? p.get("USER_CODE") : p.get("OWNER"));
            return new Answer().ok().put("_DATA_", limit(feedsOf(serv, "", owner, c.user), p));
        });
        h.put("linkPreview", (p, c) -> {
            String link = Json.str(p.get("LINK"));
            return link.isEmpty() ? new Answer().error("链接为空")
                    : new Answer().ok().put("_DATA_", SocketHub.map("title", link, "text", link, "media", "", "mediaBase64", ""));
        });
        Handler getCover = (p, c) -> {
            Map<String, Object> cover = store.get("CC_OPEN_FEED_COVER", Json.str(p.get("USER_CODE")));
            return new Answer().ok().put("IMAGE", cover == null ? "" : Json.str(cover.get("IMAGE")))
                    .put("_DATA_", cover == null ? new LinkedHashMap<>() : cover);
        };
        h.put("getUserFeedsCover", getCover);
        h.put("getUserFeedsIndex", getCover);
        Handler cover = (p, c) -> new Answer().ok().record(store.upsert("CC_OPEN_FEED_COVER", "USER_CODE", c.user,
                SocketHub.map("IMAGE", Json.str(p.get("IMAGE"))), c.user));
        h.put("updateMyFeedsCover", cover);
        h.put("updateMyFeedsIndex", cover);
        for (String act : acts) {
            on(serv + "." + act, h.get(act), false);
        }
    }

    private boolean feedOf(Map<String, Object> r, String serv, String dataId) {
        Map<String, Object> feed = r.containsKey("FEED_ID") ? store.get("CC_OPEN_FEED", Json.str(r.get("FEED_ID"))) : r;
        if (feed == null) {
            return true;
        }
        return serv.equals(Json.str(feed.get("FEED_SERV"))) && (dataId.isEmpty() || dataId.equals(Json.str(feed.get("DATA_ID"))));
    }

    private List<Map<String, Object>> feedsOf(String serv, String dataId, String owner, String viewer) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> f : store.all("CC_OPEN_FEED")) {
            if (feedOf(f, serv, dataId) && (owner == null || owner.equals(f.get("OWNER"))) && seesMoment(f, viewer)) {
                out.add(fullFeed(f));
            }
        }
        Collections.reverse(out);
        return out;
    }

    private Map<String, Object> fullFeed(Map<String, Object> f) {
        String id = Json.str(f.get("ID"));
        Map<String, Object> out = new LinkedHashMap<>(f);
        out.put("LIKE_USERS", store.find("CC_OPEN_FEED_LIKE", r -> id.equals(r.get("FEED_ID"))));
        out.put("COMMENTS", store.find("CC_OPEN_FEED_COMMENT", r -> id.equals(r.get("FEED_ID"))));
        return out;
    }

    private void touchFeed(String feedId) {
        if (store.get("CC_OPEN_FEED", feedId) != null) {
            store.upsert("CC_OPEN_FEED", "ID", feedId, new LinkedHashMap<>(), null);
        }
    }

    private static List<Map<String, Object>> limit(List<Map<String, Object>> list, Map<String, Object> p) {
        int count = (int) Json.num(p.get("COUNT"), 0);
        return count > 0 && list.size() > count ? new ArrayList<>(list.subList(0, count)) : new ArrayList<>(list);
    }

    // ================================================================== the generic store services

    private enum Kind { SAVE, DELETE, ONE, LIST }

    private static Kind kind(String act, boolean hasId) {
        String a = act.toLowerCase(Locale.ROOT);
        if (a.equals("byid")) {
            return Kind.ONE;
        }
        if (startsWith(a, "del", "remove", "cancel", "canecl", "quit", "clear", "recover")) {
            return Kind.DELETE;
        }
        if (a.endsWith("list") || startsWith(a, "query", "finds", "search", "suggest", "sync", "fetch", "appupdate")) {
            return Kind.LIST;
        }
        if (startsWith(a, "get", "find", "show")) {
            return hasId && !a.endsWith("s") ? Kind.ONE : Kind.LIST;
        }
        if (startsWith(a, "save", "add", "edit", "update", "set", "create", "enable", "disable",
                "attention", "change", "send", "user", "token", "auth", "single",
                "accept", "refuse", "off", "reduction", "convert", "pull")) {
            return Kind.SAVE;
        }
        return null;
    }

    private static boolean startsWith(String s, String... prefixes) {
        for (String p : prefixes) {
            if (s.startsWith(p)) {
                return true;
            }
        }
        return false;
    }

    private Answer generic(String service, String act, Map<String, Object> p, Caller c) {
        String serv = ROUTE.getOrDefault(service + "." + act, service);
        String pk = PK.getOrDefault(serv, "ID");
        String id = idOf(p, pk);
        Kind kind = kind(act, !id.isEmpty());
        if (kind == null) {
            return new Answer().error("服务" + service + "不支持操作" + act);
        }
        switch (kind) {
            case ONE: {
                Map<String, Object> r = store.get(serv, id);
                if (r == null || !visible(serv, r, c.user)) {
                    return new Answer().error("记录不存在");
                }
                return new Answer().ok().record(r);
            }
            case LIST: {
                Answer a = new Answer().ok();
                page(a, filtered(serv, p, c), p);
                return a;
            }
            case DELETE: {
                int n = 0;
                for (String one : ids(p, pk)) {
                    Map<String, Object> r = store.get(serv, one);
                    if (r != null && owned(serv, r, c.user)) {
                        store.delete(serv, one);
                        n++;
                    }
                }
                if (n == 0 && !ids(p, pk).isEmpty()) {
                    return new Answer().error("记录不存在");
                }
                if (ids(p, pk).isEmpty()) {
                    // a delete without ids removes the caller's records that match the sent columns
                    for (Map<String, Object> r : filtered(serv, p, c)) {
                        if (owned(serv, r, c.user) && hasCondition(serv, p)) {
                            store.delete(serv, Json.str(r.get("_PK_")));
                            n++;
                        }
                    }
                }
                return new Answer().ok().put("_OKCOUNT_", n).put("_DATA_", new ArrayList<>());
            }
            case SAVE:
            default: {
                Map<String, Object> old = id.isEmpty() ? null : store.get(serv, id);
                if (old != null && !owned(serv, old, c.user)) {
                    return new Answer().error("无权修改该记录");
                }
                if ("2".equals(Json.str(p.get("S_FLAG")))) {
                    if (old == null) {
                        return new Answer().error("记录不存在");
                    }
                    Map<String, Object> gone = store.delete(serv, id);
                    return new Answer().ok().record(gone);
                }
                return new Answer().ok().record(save(serv, pk, p, c));
            }
        }
    }

    private Map<String, Object> save(String serv, String pk, Map<String, Object> p, Caller c) {
        return store.upsert(serv, pk, idOf(p, pk), fields(p), c.user);
    }

    /** The record id sent: _PK_, else the table's id column. */
    private static String idOf(Map<String, Object> p, String pk) {
        String id = Json.str(p.get("_PK_"));
        if (id.isEmpty()) {
            id = Json.str(p.get(pk));
        }
        return id.contains(",") ? "" : id;
    }

    private static List<String> ids(Map<String, Object> p, String pk) {
        List<String> out = new ArrayList<>();
        for (String key : new String[]{"_PK_", pk, "DELETE_IDS", "DEL_IDS", "IDS", "DEL_LIST", "DELETE_PERSONs"}) {
            for (Object o : Json.list(p.get(key))) {
                Object v = o instanceof Map ? ((Map<?, ?>) o).get(pk) : o;
                if (!Json.str(v).isEmpty() && !out.contains(Json.str(v))) {
                    out.add(Json.str(v));
                }
            }
        }
        return out;
    }

    /** The fields a save stores: the parameters but the control keys (those starting with "_" and paging/sync marks). */
    private static Map<String, Object> fields(Map<String, Object> p) {
        Map<String, Object> f = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : p.entrySet()) {
            if (!e.getKey().startsWith("_") && !CONTROL.contains(e.getKey())) {
                f.put(e.getKey(), e.getValue());
            }
        }
        return f;
    }

    private boolean hasCondition(String serv, Map<String, Object> p) {
        Set<String> cols = store.columns(serv);
        for (String k : p.keySet()) {
            if (cols.contains(k) && !k.startsWith("_") && !CONTROL.contains(k)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The caller's visible records of the service matching the sent columns (a parameter counts as a
     * condition only when the table has that column), _FINDSTR_ / KEYWORDS as text search, sorted by _ORDER_.
     */
    private List<Map<String, Object>> filtered(String serv, Map<String, Object> p, Caller c) {
        Set<String> cols = store.columns(serv);
        Map<String, String> conds = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : p.entrySet()) {
            String k = e.getKey();
            if (cols.contains(k) && !k.startsWith("_") && !CONTROL.contains(k) && !(e.getValue() instanceof Map)
                    && !Json.str(e.getValue()).isEmpty()) {
                conds.put(k, Json.str(e.getValue()));
            }
        }
        String find = Json.str(p.containsKey("_FINDSTR_") ? p.get("_FINDSTR_") : p.containsKey("KEYWORDS") ? p.get("KEYWORDS")
                : p.get("SUGGEST")).toLowerCase(Locale.ROOT);
        List<Map<String, Object>> out = store.find(serv, r -> {
            if (!visible(serv, r, c.user)) {
                return false;
            }
            for (Map.Entry<String, String> cond : conds.entrySet()) {
                if (!cond.getValue().equals(Json.str(r.get(cond.getKey())))) {
                    return false;
                }
            }
            if (!find.isEmpty()) {
                for (Object v : r.values()) {
                    if (v instanceof String && ((String) v).toLowerCase(Locale.ROOT).contains(find)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        });
        String order = Json.str(p.get("_ORDER_")).trim();
        if (!order.isEmpty()) {
            String[] parts = order.split("\\s+");
            Comparator<Map<String, Object>> cmp = Comparator.comparing(r -> Json.str(r.get(parts[0])));
            if (parts.length > 1 && parts[1].equalsIgnoreCase("desc")) {
                cmp = cmp.reversed();
            }
            out.sort(cmp);
        }
        return out;
    }

    /** The list paged by _PAGE_{NOWPAGE, SHOWNUM} (or NOWPAGE/SHOWNUM sent plainly) into _DATA_, with the page counts in _PAGE_. */
    static void page(Answer a, List<Map<String, Object>> all, Map<String, Object> p) {
        Map<String, Object> pg = Json.map(p.get("_PAGE_"));
        long now = Json.num(pg.containsKey("NOWPAGE") ? pg.get("NOWPAGE") : p.get("NOWPAGE"), 1);
        long show = Json.num(pg.containsKey("SHOWNUM") ? pg.get("SHOWNUM") : p.get("SHOWNUM"), 0);
        if (now < 1) {
            now = 1;
        }
        List<Map<String, Object>> rows = all;
        long pages = 1;
        if (show > 0) {
            pages = Math.max(1, (all.size() + show - 1) / show);
            int from = (int) Math.min(all.size(), (now - 1) * show);
            int to = (int) Math.min(all.size(), from + show);
            rows = all.subList(from, to);
        } else {
            show = all.size();
        }
        a.put("_DATA_", new ArrayList<>(rows));
        a.put("_PAGE_", SocketHub.map("NOWPAGE", String.valueOf(now), "SHOWNUM", String.valueOf(show),
                "PAGES", String.valueOf(pages), "ALLNUM", String.valueOf(all.size())));
    }

    private Answer ownList(String serv, Caller c, int count) {
        List<Map<String, Object>> own = store.find(serv, r -> visible(serv, r, c.user));
        Collections.reverse(own);
        if (count > 0 && own.size() > count) {
            own = new ArrayList<>(own.subList(0, count));
        }
        return new Answer().ok().put("_DATA_", own);
    }

    /** Shared tables are seen by all; other records by their creator and the users they name. */
    private boolean visible(String serv, Map<String, Object> r, String user) {
        if ("CC_MSG_VALIDATE".equals(serv)) {
            return false;
        }
        if (SHARED.contains(serv) || user == null) {
            return SHARED.contains(serv) || Json.str(r.get("S_USER")).isEmpty();
        }
        String owner = Json.str(r.get("S_USER"));
        if (owner.isEmpty() || owner.equals(user)) {
            return true;
        }
        for (String k : MEMBER_KEYS) {
            Object v = r.get(k);
            if (v != null && Json.str(v).contains(user)) {
                return true;
            }
        }
        // a task's records are seen by the task's members
        String task = Json.str(r.containsKey("TASK_ID") ? r.get("TASK_ID") : "CC_OPEN_TASK".equals(serv) ? r.get("ID") : "");
        return !task.isEmpty() && store.get("CC_OPEN_TASK_USER", task + "_" + user) != null;
    }

    /** Records are changed by their creator, or by anyone when nobody created them; users and organisations only by their own calls. */
    private static boolean owned(String serv, Map<String, Object> r, String user) {
        if (Accounts.USERS.equals(serv) || Accounts.DEPTS.equals(serv) || FileStore.SERV.equals(serv) && user == null) {
            return false;
        }
        String owner = Json.str(r.get("S_USER"));
        return owner.isEmpty() || owner.equals(user);
    }

    // ================================================================== area: calendar

    private static final String CAL_USER = "CC_OPEN_CAL_USER";

    /** A row of a pair of users (sharing, agents, blacklist), as the calendar screens read it. */
    private Map<String, Object> pair(String from, String to) {
        Map<String, Object> f = accounts.user(from);
        Map<String, Object> t = accounts.user(to);
        return SocketHub.map("FROM_PERSON", from, "FROM_PERSON__NAME", f == null ? "" : f.get("USER_NAME"),
                "TO_PERSON", to, "TO_PERSON_CTUID", to, "TO_PERSON__NAME", t == null ? "" : t.get("USER_NAME"),
                "DEPT_NAME", f == null ? "" : Json.str(f.get("DEPT_NAME")), "USER_POST", f == null ? "" : Json.str(f.get("USER_POST")));
    }

    /** The caller's rows of the table become exactly the users in TO_PERSONs. */
    private Answer savePairs(String table, Map<String, Object> p, Caller c) {
        List<Object> to = Json.list(p.get("TO_PERSONs"));
        for (Map<String, Object> r : store.find(table, r -> c.user.equals(r.get("FROM_PERSON")))) {
            if (!to.contains(r.get("TO_PERSON"))) {
                store.delete(table, Json.str(r.get("_PK_")));
            }
        }
        for (Object u : to) {
            if (accounts.user(Json.str(u)) != null && !c.user.equals(u)) {
                store.upsert(table, null, c.user + "_" + u, pair(c.user, Json.str(u)), c.user);
            }
        }
        return pairs(table, "FROM_PERSON", c.user);
    }

    private Answer pairs(String table, String key, String user) {
        return new Answer().ok().put("_DATA_", store.find(table, r -> user.equals(r.get(key))));
    }

    /** The calendar the caller may write: their own, or that of a colleague who made them an agent. */
    private String calOwner(Map<String, Object> p, Caller c) {
        String owner = Json.str(p.get("S_USER"));
        if (owner.isEmpty() || owner.equals(c.user) || store.get("CC_OPEN_CAL_AGENT", owner + "_" + c.user) == null) {
            return c.user;
        }
        return owner;
    }

    private Answer saveCal(Map<String, Object> p, Caller c) {
        String owner = calOwner(p, c);
        String id = Json.str(p.get("CAL_ID"));
        Map<String, Object> old = id.isEmpty() ? null : store.get("CC_OPEN_CAL", id);
        if (old != null && !owner.equals(old.get("S_USER"))) {
            return new Answer().error("无权修改该日程");
        }
        Map<String, Object> cal = store.upsert("CC_OPEN_CAL", "CAL_ID", id, fields(p), owner);
        id = Json.str(cal.get("CAL_ID"));
        List<Object> users = Json.list(cal.get("DONE_USERS"));
        Map<String, Object> me = accounts.user(owner);
        for (Map<String, Object> r : store.find(CAL_USER, r -> cal.get("CAL_ID").equals(r.get("CAL_ID")))) {
            if (!users.contains(r.get("S_USER"))) {
                store.delete(CAL_USER, Json.str(r.get("_PK_")));
            }
        }
        for (Object u : users) {
            String user = Json.str(u);
            if (user.equals(owner) || accounts.user(user) == null) {
                continue;
            }
            Map<String, Object> entry = Json.copy(cal);
            entry.put("S_USER", user);
            store.upsert(CAL_USER, null, id + "_" + user, entry, user);
            hub.pushEvent(user, "CC_OPEN_CAL", SocketHub.map("CALNOTICE_ID", id, "CAL_TITLE", cal.get("CAL_TITLE"),
                    "CAL_SUMMARY", Json.str(cal.get("CAL_CONTENT")), "CAL_POSITION", Json.str(cal.get("CAL_LOCATION")),
                    "C_TIME", cal.get("S_MTIME"), "S_TIME", cal.get("CAL_START_TIME"), "E_TIME", cal.get("CAL_END_TIME"),
                    "FULL_DAY", Json.str(cal.get("FULL_DAY")), "F_CODE", owner, "F_NAME", me == null ? "" : me.get("USER_NAME"),
                    "DONE_USERS_NAME", Json.str(cal.get("DONE_USERS_NAME"))), c.user, null);
        }
        return new Answer().ok().record(cal);
    }

    private Answer deleteCal(Map<String, Object> p, Caller c) {
        String id = Json.str(p.get("CAL_ID"));
        Map<String, Object> cal = store.get("CC_OPEN_CAL", id);
        if (cal == null || !calOwner(SocketHub.map("S_USER", cal.get("S_USER")), c).equals(cal.get("S_USER"))) {
            return new Answer().error("日程不存在");
        }
        store.delete("CC_OPEN_CAL", id);
        for (Map<String, Object> r : store.find(CAL_USER, r -> id.equals(r.get("CAL_ID")))) {
            store.delete(CAL_USER, Json.str(r.get("_PK_")));
        }
        return new Answer().ok().put("_DATA_", new ArrayList<>());
    }

    /** A colleague's events from DATE on (gt) or the DAYS before it (lt), if they share their calendar with the caller. */
    private Answer calListOf(Map<String, Object> p, Caller c) {
        String user = Json.str(p.get("USER_CODE"));
        if (!user.equals(c.user) && (store.get("CC_OPEN_CAL_AUTH", user + "_" + c.user) == null
                || store.get("CC_OPEN_CAL_BLACK", c.user + "_" + user) != null)) {
            return new Answer().ok().put("_MSG_", "OK,no permissions").put("_DATA_", new ArrayList<>());
        }
        return calsBetween(p, r -> user.equals(r.get("S_USER")));
    }

    /**
     * The events of a calendar group's members: a group of the set-up screen (CC_OPEN_CAL_TAG), or a calendar tag
     * of the sharing tab's groups screen (CC_COMM_TAGS, its members in CC_COMM_TAGS_REFERENCE).
     */
    private Answer calListOfGroup(Map<String, Object> p, Caller c) {
        String tagId = Json.str(p.get("TAG_ID"));
        Map<String, Object> tag = store.get("CC_OPEN_CAL_TAG", tagId);
        List<Object> users = new ArrayList<>();
        if (tag != null && c.user.equals(tag.get("S_USER"))) {
            users = Json.list(tag.get("USER_CODES"));
        } else if ((tag = store.get("CC_COMM_TAGS", tagId)) != null && c.user.equals(tag.get("USER_CODE"))) {
            for (Map<String, Object> ref : store.find("CC_COMM_TAGS_REFERENCE", r -> tagId.equals(r.get("TAG_ID")))) {
                users.add(ref.get("USER_CODE"));
            }
        } else {
            return new Answer().error("分组不存在");
        }
        List<Object> members = users;
        return calsBetween(p, r -> members.contains(r.get("S_USER")));
    }

    private Answer calsBetween(Map<String, Object> p, Predicate<Map<String, Object>> whose) {
        LocalDate date = Json.str(p.get("DATE")).isEmpty() ? LocalDate.now() : LocalDate.parse(Json.str(p.get("DATE")));
        long days = Json.num(p.get("DAYS"), 30);
        LocalDate from = "lt".equals(p.get("OPERATOR")) ? date.minusDays(days) : date;
        String start = from.toString();
        String end = from.plusDays(days).toString();
        List<Map<String, Object>> cals = store.find("CC_OPEN_CAL", r -> whose.test(r)
                && Json.str(r.get("CAL_START_TIME")).compareTo(end) < 0 && Json.str(r.get("CAL_END_TIME")).compareTo(start) >= 0);
        cals.sort(Comparator.comparing(r -> Json.str(r.get("CAL_START_TIME"))));
        return new Answer().ok().put("_DATA_", cals).put("START_DATE", start);
    }

    // area: login

    /**
     * A PC/web login waiting in CC_USER_AUTH under its QR code's r and client_id: the phone's scan
     * (success) marks it scanned, the phone's confirmation hands it the phone user's new session.
     */
    private Answer qrLogin(Map<String, Object> p, Caller c) {
        String r = Json.str(p.get("r"));
        String client = Json.str(p.get("client_id"));
        List<Map<String, Object>> waiting = store.find("CC_USER_AUTH",
                rec -> r.equals(Json.str(rec.get("r"))) && client.equals(Json.str(rec.get("client_id"))));
        if (r.isEmpty() || waiting.isEmpty()) {
            return new Answer().error("二维码已失效");
        }
        Map<String, Object> change = new LinkedHashMap<>();
        change.put("USER_CODE", c.user);
        if ("true".equals(Json.str(p.get("success")))) {
            change.put("STATE", "SCANNED");
        } else {
            change.put("STATE", "CONFIRMED");
            change.put("USER_TOKEN", accounts.openSession(c.user));
        }
        Map<String, Object> rec = store.upsert("CC_USER_AUTH", "ID", Json.str(waiting.get(0).get("_PK_")), change, null);
        return new Answer().ok().put("STATE", rec.get("STATE")).put("_DATA_", new LinkedHashMap<>());
    }
    // area: apps
    /**
     * The app centre: the stored apps grouped by their CLASS_NAME, each group one class holding its
     * APP_LIST; COMMON_FLAG 1 marks the caller's common apps (else 2), ADD_FLAG 1 that the list was
     * asked for adding (_ADD_), else 2 (a tap opens the app).
     */
    private Answer appCenter(Map<String, Object> p, Caller c) {
        Set<Object> common = new HashSet<>();
        Map<String, Object> mine = store.get("CC_APP_MOBILE_WORK_USUALLY", c.user);
        if (mine != null) {
            common.addAll(Json.list(mine.get("APP_IDS")));
        }
        String add = "true".equals(Json.str(p.get("_ADD_"))) ? "1" : "2";
        Map<String, List<Object>> groups = new LinkedHashMap<>();
        for (Map<String, Object> app : store.all("CC_OPEN_APP_DEF")) {
            String cls = Json.str(app.get("CLASS_NAME"));
            app.put("COMMON_FLAG", common.contains(app.get("APP_ID")) ? "1" : "2");
            app.put("ADD_FLAG", add);
            groups.computeIfAbsent(cls, k -> new ArrayList<>()).add(app);
        }
        List<Object> data = new ArrayList<>();
        for (Map.Entry<String, List<Object>> g : groups.entrySet()) {
            data.add(SocketHub.map("CLASS_NAME", g.getKey(), "CHILDREN",
                    Collections.singletonList(SocketHub.map("CLASS_NAME", g.getKey(), "APP_LIST", g.getValue()))));
        }
        return new Answer().ok().put("_DATA_", data);
    }

    /** Whether the user has the app on: an official account (SUB) once subscribed, any other app until turned off. */
    private boolean subscribed(Map<String, Object> app, String user) {
        Map<String, Object> mine = store.get("CC_OPEN_APP_USER", Json.str(app.get("APP_ID")) + "_" + user);
        return mine == null ? !"SUB".equals(app.get("ACCESS_TYPE")) : !"2".equals(Json.str(mine.get("AU_FLAG")));
    }

    /**
     * The workbench header: CONTENT is the newest tip an administrator saved (CC_OPEN_SOULTIPS); KPI_SCORE
     * the caller's score (CC_USER_KPI, by USER_CODE) and KPI_ORDER_NUM its rank among all users' scores.
     */
    private Answer homeMineInfo(Map<String, Object> p, Caller c) {
        List<Map<String, Object>> tips = store.all("CC_OPEN_SOULTIPS");
        Answer a = new Answer().ok().put("CONTENT", tips.isEmpty() ? "" : Json.str(tips.get(tips.size() - 1).get("CONTENT")));
        Map<String, Object> mine = null;
        for (Map<String, Object> k : store.all("CC_USER_KPI")) {
            mine = c.user.equals(Json.str(k.get("USER_CODE"))) ? k : mine;
        }
        if (mine == null) {
            return a.put("KPI_SCORE", "0").put("KPI_ORDER_NUM", "-");
        }
        double score = Double.parseDouble(Json.str(mine.get("KPI_SCORE")));
        int rank = 1;
        for (Map<String, Object> k : store.all("CC_USER_KPI")) {
            rank += Double.parseDouble(Json.str(k.get("KPI_SCORE"))) > score ? 1 : 0;
        }
        return a.put("KPI_SCORE", Json.str(mine.get("KPI_SCORE"))).put("KPI_ORDER_NUM", String.valueOf(rank));
    }

    /** An app's backend raises its badge for a user: the APP_RED_FLAG event reaches the user's devices. */
    void appRedFlag(String user, String appCode, int unread) {
        hub.pushEvent(user, "APP_RED_FLAG", SocketHub.map("APP_CODE", appCode, "UNREAD", unread, "RED_FLAG", 1), null, null);
    }

    /** An app's backend sends a user a text message, delivered to the user's devices. */
    void appMessage(String appId, String appName, String user, String text) {
        hub.sendAppText(appId, appName, user, text);
    }

    /** An app definition as the server's administrator enters it; returns its id. */
    String addApp(Map<String, Object> fields) {
        Map<String, Object> f = new LinkedHashMap<>(fields);
        f.putIfAbsent("ACCESS_TYPE", "LINK");
        return Json.str(store.upsert("CC_OPEN_APP_DEF", "APP_ID", "", f, null).get("APP_ID"));
    }

    // area: webview
    /**
     * Single sign-on for web apps: AuthServ gives a signed-in session (token) a one-time code for an
     * app (client_id = its APP_ID); TokenServ trades that app's code, once, for an access token that
     * names the user.
     */
    synchronized Answer sso(String step, Map<String, Object> p) {
        String app = Json.str(p.get("client_id"));
        Map<String, Object> def = store.get("CC_OPEN_APP_DEF", app);
        if (def == null) {
            return new Answer().error("应用不存在");
        }
        if ("AuthServ".equals(step)) {
            String user = accounts.sessionUser(Json.str(p.get("token")));
            if (user == null) {
                return new Answer().error("未登录或登录已失效");
            }
            Map<String, Object> code = store.upsert("RH_AUTH_CODE", "CODE", "", SocketHub.map("APP_ID", app, "USER_CODE", user), user);
            return new Answer().ok().put("code", code.get("CODE"));
        }
        Map<String, Object> code = store.delete("RH_AUTH_CODE", Json.str(p.get("code")));
        if (code == null || !app.equals(code.get("APP_ID"))) {
            return new Answer().error("授权码无效");
        }
        Map<String, Object> token = store.upsert("RH_AUTH_TOKEN", "ACCESS_TOKEN", "",
                SocketHub.map("APP_ID", app, "USER_CODE", code.get("USER_CODE")), Json.str(code.get("USER_CODE")));
        return new Answer().ok().put("access_token", token.get("ACCESS_TOKEN")).put("user_code", code.get("USER_CODE"));
    }

    /** The user an access token of single sign-on names, or null. */
    String ssoUser(String accessToken) {
        Map<String, Object> t = store.get("RH_AUTH_TOKEN", accessToken);
        return t == null ? null : Json.str(t.get("USER_CODE"));
    }
    // area: apps, webview (end)
    // ================================================================== area: mail

    /**
     * The mail the app's server keeps for its users (it stands between the app and the mail servers): a bound
     * account is a CC_OPEN_EMAIL_USER record; a mail is a CC_OPEN_EMAIL record in one user's MAILBOX and FOLDER
     * (INBOX, 已发送邮件, 已删除邮件), with its MAIL_UID and OPEN_FLAG (1 read, 2 unread).
     */
    private Map<String, Object> mailAccount(String user) {
        List<Map<String, Object>> own = store.find("CC_OPEN_EMAIL_USER", r -> user.equals(r.get("USER_CODE")));
        for (Map<String, Object> a : own) {
            if ("1".equals(Json.str(a.get("DEFAULT_FLAG")))) {
                return a;
            }
        }
        return own.isEmpty() ? null : own.get(0);
    }

    /** The web mail's page for a bound address (null when no user has bound it): the mailbox it signs in to. */
    String webMailPage(String address) {
        if (store.find("CC_OPEN_EMAIL_USER", r -> address.equalsIgnoreCase(Json.str(r.get("LOGIN_NAME")))).isEmpty()) {
            return null;
        }
        return "<html><head><meta charset=\"utf-8\"><title>企业邮箱</title></head><body><p>"
                + address.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</p></body></html>";
    }

    private Answer bindMail(Map<String, Object> p, Caller c) {
        String address = Json.str(p.get("LOGIN_NAME")).trim();
        if (!address.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || Json.str(p.get("PASSWORD_TEMP")).isEmpty()) {
            return new Answer().error("邮箱账号或密码错误");
        }
        Map<String, Object> account = SocketHub.map("USER_CODE", c.user, "LOGIN_NAME", address,
                "MAIL_SERVER", Json.str(p.get("MAIL_SERVER")), "DEFAULT_FLAG", mailAccount(c.user) == null ? "1" : "2");
        if (mailAccount(c.user) == null) {
            // the default account is the user's mail address (the sign-in answers it as HASBIND)
            store.upsert(Accounts.USERS, "USER_CODE", c.user, SocketHub.map("USER_EMAIL", address), null);
        }
        return new Answer().ok().record(store.upsert("CC_OPEN_EMAIL_USER", "UM_ID", c.user + "_" + address, account, c.user));
    }

    private List<Map<String, Object>> mails(String user, String folder) {
        return store.find("CC_OPEN_EMAIL", r -> user.equals(r.get("MAILBOX")) && (folder == null || folder.equals(r.get("FOLDER"))));
    }

    /** Files the mail in the sender's sent box and in the inbox of each user whose bound address it names. */
    private Answer sendMail(Map<String, Object> p, Caller c) {
        Map<String, Object> mail = fields(p);
        mail.remove("FILE_LIST");
        List<Object> files = new ArrayList<>();
        for (Object id : Json.list(p.get("FILE_IDS"))) {
            Map<String, Object> f = store.get(FileStore.SERV, Json.str(id));
            if (f != null) {
                files.add(SocketHub.map("FILE_ID", f.get("FILE_ID"), "DATA_ID", mail.get("MAIL_ID"), "FILE_NAME", f.get("FILE_NAME"),
                        "FILE_SIZE", f.get("FILE_SIZE")));
            }
        }
        mail.put("FILE_LIST", files);
        mail.put("FILE_FLAG", files.isEmpty() ? 2 : 1);
        String time = RecordStore.now();
        mail.put("RECEIVE_TIME", time);
        String mailId = Json.str(mail.get("MAIL_ID"));
        fileMail(mail, mailId, c.user, "已发送邮件", 1);
        Set<String> to = new LinkedHashSet<>();
        for (String key : new String[]{"MAIL_TO", "CC", "BCC"}) {
            for (Object address : Json.list(p.get(key))) {
                // an address as "name<address>" (a reply's) or plain
                String plain = Json.str(address).replaceAll(".*<([^>]*)>.*", "$1").trim();
                for (Map<String, Object> a : store.find("CC_OPEN_EMAIL_USER", r -> plain.equalsIgnoreCase(Json.str(r.get("LOGIN_NAME"))))) {
                    to.add(Json.str(a.get("USER_CODE")));
                }
            }
        }
        for (String user : to) {
            Map<String, Object> copy = fileMail(mail, mailId + "_" + user, user, "INBOX", 2);
            hub.pushEvent(user, "SYNC_MAIL", SocketHub.map("FOLDER_NAME", "INBOX", "MAIL_ID", copy.get("MAIL_ID")), c.user, null);
        }
        return new Answer().ok().put("_DATA_", SocketHub.map("RECEIVE_TIME", time, "MAIL_ID", mailId));
    }

    private Map<String, Object> fileMail(Map<String, Object> mail, String id, String user, String folder, int open) {
        Map<String, Object> m = new LinkedHashMap<>(mail);
        m.put("MAIL_ID", id);
        m.put("MAIL_UID", RecordStore.newId());
        m.put("MAILBOX", user);
        m.put("FOLDER", folder);
        m.put("OPEN_FLAG", open);
        Map<String, Object> account = mailAccount(user);
        m.put("RECEIVER", account == null ? "" : Json.str(account.get("LOGIN_NAME")).toUpperCase(Locale.ROOT));
        m.put("CONTENT_MIME_TYPE", "text/html");
        return store.upsert("CC_OPEN_EMAIL", "MAIL_ID", id, m, user);
    }

    /**
     * The caller's mails of the folder received after mail_timestamp, a time in milliseconds (the newest receive time
     * this server answered, or the app's own clock after it fetched mails by uid).
     */
    private Answer syncMail(Map<String, Object> p, Caller c) {
        long since = Json.num(p.get("mail_timestamp"), 0);
        long newest = since;
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> m : mails(c.user, Json.str(p.get("FOLDER_NAME")))) {
            long received = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS")
                    .parse(Json.str(m.get("RECEIVE_TIME")), new java.text.ParsePosition(0)).getTime();
            if (received > since) {
                list.add(m);
                newest = Math.max(newest, received);
            }
        }
        Map<String, Object> account = mailAccount(c.user);
        return new Answer().ok().put("LOGIN_NAME", account == null ? "" : account.get("LOGIN_NAME")).put("MAIL_LIST", list)
                .put("MODIFY_LIST", new ArrayList<>()).put("FOLDER_LIST", new ArrayList<>())
                .put("mail_timestamp", String.valueOf(newest)).put("_DATA_", new LinkedHashMap<>());
    }

    /** Moves the caller's mails to a folder ("" deletes them), or with no folder sets their OPEN_FLAG. */
    private Answer moveMails(List<Object> ids, Caller c, String folder, int open) {
        int n = 0;
        for (Object id : ids) {
            Map<String, Object> m = store.get("CC_OPEN_EMAIL", Json.str(id));
            if (m == null || !c.user.equals(m.get("MAILBOX"))) {
                continue;
            }
            n++;
            if ("".equals(folder)) {
                store.delete("CC_OPEN_EMAIL", Json.str(id));
            } else {
                store.upsert("CC_OPEN_EMAIL", "MAIL_ID", Json.str(id), folder == null ? SocketHub.map("OPEN_FLAG", open)
                        : SocketHub.map("FOLDER", folder), c.user);
            }
        }
        return n == 0 && !ids.isEmpty() ? new Answer().error("邮件不存在") : new Answer().ok().put("_OKCOUNT_", n).put("_DATA_", new ArrayList<>());
    }

    // ================================================================== area: moments

    /**
     * Who sees a moment (a feed of CC_COMM_MOMENT, or its comment or like): its owner always; others unless it is
     * private (VISIBLE_RANGE 2), is for groups (3: the owner's tags in VISITOR_GROUPS) they are not in, or the owner
     * hides his moments from them (HIDE_MY_MSG in the owner's friend settings).
     */
    private boolean seesMoment(Map<String, Object> r, String user) {
        Map<String, Object> f = r.containsKey("FEED_ID") ? store.get("CC_OPEN_FEED", Json.str(r.get("FEED_ID"))) : r;
        if (f == null || !"CC_COMM_MOMENT".equals(Json.str(f.get("FEED_SERV")))) {
            return true;
        }
        String owner = Json.str(f.get("OWNER"));
        if (owner.equals(user)) {
            return true;
        }
        Map<String, Object> relation = store.get("CC_USER_FRIENDS", relationId(owner, user));
        if (relation != null && "1".equals(Json.str(relation.get("HIDE_MY_MSG")))) {
            return false;
        }
        long range = Json.num(f.get("VISIBLE_RANGE"), 1);
        if (range == 2) {
            return false;
        }
        if (range == 3) {
            for (Object tag : Json.list(f.get("VISITOR_GROUPS"))) {
                if (store.get("CC_COMM_TAGS_REFERENCE", tag + "_" + user) != null) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * A like or comment on a feed reaches its owner (and a reply the person it answers) as a CC_OPEN_FEED_PM event
     * (CC_COMM_FEEDS_PM for the feeds of CC_COMM_FEEDS): the feed's service and circle, the feed's text, first
     * picture and type, and the comment.
     */
    private void feedNotice(String serv, Map<String, Object> r, String action, Caller c) {
        Map<String, Object> f = store.get("CC_OPEN_FEED", Json.str(r.get("FEED_ID")));
        Map<String, Object> datas = SocketHub.map("servId", serv, "dataId", Json.str(f.get("DATA_ID")), "feedId", f.get("ID"),
                "action", action, "fromName", accounts.user(c.user).get("USER_NAME"), "feed_text", Json.str(f.get("CONTENT")),
                "feed_image", Json.str(f.get("IMAGES")).split(",")[0], "type", Json.str(f.get("TYPE")),
                "comment_content", Json.str(r.get("CONTENT")), "comment_id", "comment".equals(action) ? r.get("ID") : "");
        for (String to : new LinkedHashSet<>(Arrays.asList(Json.str(f.get("OWNER")), Json.str(r.get("TO_CODE"))))) {
            if (!to.isEmpty() && !to.equals(c.user)) {
                hub.pushEvent(to, "CC_COMM_FEEDS".equals(serv) ? "CC_COMM_FEEDS_PM" : "CC_OPEN_FEED_PM", datas, c.user, null);
            }
        }
    }

    /**
     * A new post reaches, as a CC_OPEN_FEED event, the members of its work circle (the poster's other devices too)
     * or the colleagues who may see the moment: the service, the circle, who posted, and the post's text, type and
     * link title.
     */
    private void newFeedNotice(String serv, Map<String, Object> f, Caller c) {
        String circle = Json.str(f.get("DATA_ID"));
        Map<String, Object> datas = SocketHub.map("servId", serv, "dataId", circle, "from", c.user,
                "operatorName", Json.str(accounts.user(c.user).get("USER_NAME")), "TEXT", Json.str(f.get("CONTENT")),
                "TYPE", Json.str(f.get("TYPE")), "title", Json.str(Json.map(f.get("RICHTEXT")).get("title")));
        List<String> to = new ArrayList<>();
        for (Object m : "CC_COMM_MOMENT".equals(serv) ? store.all(Accounts.USERS) : taskMembers(circle)) {
            String u = Json.str(((Map<?, ?>) m).get("CC_COMM_MOMENT".equals(serv) ? "USER_CODE" : "MEMBER_CODE"));
            if (!"CC_COMM_MOMENT".equals(serv) || (!u.equals(c.user) && seesMoment(f, u))) {
                to.add(u);
            }
        }
        for (String u : to) {
            hub.pushEvent(u, "CC_OPEN_FEED", datas, c.user, u.equals(c.user) ? c.device : null);
        }
    }

    // area: favourites

    /** A favourite's save: ADD_TAGS and REMOVE_TAGS (comma lists) change its TAGS list; the rest is stored as sent. */
    private Answer saveFavorite(Map<String, Object> p, Caller c) {
        Map<String, Object> old = store.get("CC_COMM_FAVORITES", Json.str(p.get("ID")));
        if (old != null && (p.containsKey("ADD_TAGS") || p.containsKey("REMOVE_TAGS"))) {
            Set<Object> tags = new LinkedHashSet<>(Json.list(old.get("TAGS")));
            tags.addAll(Arrays.asList(Json.str(p.get("ADD_TAGS")).split(",")));
            tags.removeAll(Arrays.asList(Json.str(p.get("REMOVE_TAGS")).split(",")));
            tags.remove("");
            p.put("TAGS", new ArrayList<>(tags));
        }
        return generic("CC_COMM_FAVORITES", "save", p, c);
    }

    /** The search service's hits: the portal news whose subject or text holds the words, as search items. */
    private List<Map<String, Object>> searchNews(String words) {
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> r : store.all("CC_OPEN_PORTAL_NEWS")) {
            String text = Json.str(r.get("SUBJECT")) + " " + Json.str(r.get("CONTENT"));
            if (!words.trim().isEmpty() && text.contains(words.trim())) {
                Map<String, Object> portal = store.get("CC_OPEN_PORTAL", Json.str(r.get("PORTAL_ID")));
                hits.add(SocketHub.map("service", "CC_OPEN_PORTAL_NEWS", "id", r.get("_PK_"), "title", r.get("SUBJECT"),
                        "content", Json.str(r.get("CONTENT")), "MSG_TYPE", Json.str(r.get("MSG_TYPE")),
                        "PORTAL_NAME", portal == null ? "" : Json.str(portal.get("PORTAL_NAME")),
                        "last_modified", Json.str(r.get("S_MTIME"))));
            }
        }
        return hits;
    }

    // ================================================================== area: contacts

    /**
     * A user's address-book node as this caller sees it: UF_FLAG 1 when it is one of the caller's contacts, with
     * the caller's remark name, BLACKLIST 1 when the caller has blacklisted it (else 2, as the app marks it), and an S_MTIME that follows the
     * caller's relation to it.
     */
    private Map<String, Object> contactNode(Map<String, Object> u, Caller c) {
        Map<String, Object> node = userNode(u);
        Map<String, Object> pair = store.get("CC_CT_CONTACT_MOVE", c.user + "_" + u.get("USER_CODE"));
        if (pair != null) {
            node.put("UF_FLAG", "1");
            if (pair.containsKey("NICK_NAME")) {
                node.put("NICK_NAME", pair.get("NICK_NAME"));
            }
        }
        Map<String, Object> black = store.get("CC_CT_CONTACT_BLACKLIST", c.user + "_" + u.get("USER_CODE"));
        node.put("BLACKLIST", black != null ? "1" : "2");
        for (Map<String, Object> r : Arrays.asList(pair, black)) {
            if (r != null && Json.str(r.get("S_MTIME")).compareTo(Json.str(node.get("S_MTIME"))) > 0) {
                node.put("S_MTIME", r.get("S_MTIME"));
            }
        }
        return node;
    }

    /**
     * The caller's contact changes, each added contact as its full address-book node; a full sync
     * (no VERSION) brings the caller's own node too, no contact (no UF_FLAG), as the app looks its
     * user up in the address book (a favourite's author).
     */
    private Answer contactChanges(Answer a, Map<String, Object> p, Caller c) {
        List<Object> out = new ArrayList<>();
        Map<String, Object> me = accounts.user(c.user);
        if (Json.str(p.get("VERSION")).isEmpty() && me != null) {
            out.add(SocketHub.map("ACTION", RecordStore.ADD, "DATA", contactNode(me, c)));
        }
        for (Object item : Json.list(a.body.get("_DATA_"))) {
            Map<String, Object> change = Json.map(item);
            Map<String, Object> u = accounts.user(Json.str(Json.map(change.get("DATA")).get("CT_UID")));
            if (RecordStore.ADD.equals(change.get("ACTION")) && u != null) {
                change.put("DATA", contactNode(u, c));
            }
            out.add(change);
        }
        return a.put("_DATA_", out);
    }

    // ================================================================== area: settings

    /**
     * Account protection (CC_APP_USER_ACCOUNT ACCOUNT_STATE 1) lets a password login in only from one of the user's
     * common devices (CC_DEVICE_USER_BIND); from any other the answer asks for SMS verification (NEED_BINDING), whose
     * SMS login then binds the device. Null when the login may go on.
     */
    private Answer deviceVerification(Map<String, Object> user, Map<String, Object> device, Caller c) {
        String code = Json.str(user.get("USER_CODE"));
        String deviceId = Json.str(device.get("DEVICE_ID"));
        if (deviceId.isEmpty() && c.device != null) {
            deviceId = c.device;
        }
        boolean isProtected = !store.find("CC_APP_USER_ACCOUNT",
                r -> code.equals(Json.str(r.get("S_USER"))) && "1".equals(Json.str(r.get("ACCOUNT_STATE")))).isEmpty();
        if (!isProtected || store.get("CC_DEVICE_USER_BIND", code + "_" + deviceId) != null) {
            return null;
        }
        return new Answer().error("非常用设备,请通过短信验证码登录!").put("NEED_BINDING", 1).put("USER_CODE", code)
                .put("USER_MOBILE", Json.str(user.get("USER_MOBILE")));
    }

    /** The most common devices a user is told may be bound (a server setting; the stand-in reports it and refuses none). */
    private static final int BIND_LIMIT = 5;

    /** A verification's answer tells how many devices the user has bound, and the most allowed. */
    private Answer bindCount(Answer a, String code) {
        int bound = store.find("CC_DEVICE_USER_BIND", r -> code.equals(Json.str(r.get("USER_CODE")))).size();
        return a.put("BIND_COUNT", String.valueOf(bound)).put("BIND_LIMIT", String.valueOf(BIND_LIMIT));
    }

    // ================================================================== area: notes
    /** A note is read by its owner, and by each user a chat message that names it was sent to. */
    private Answer noteById(Map<String, Object> p, Caller c) {
        String id = Json.str(p.get("_PK_"));
        Map<String, Object> note = store.get("CC_NOTE_NOTE", id);
        if (note == null || !visible("CC_NOTE_NOTE", note, c.user) && store.find(SocketHub.MESSAGES,
                m -> Json.list(m.get("RECIPIENTS")).contains(c.user) && Json.str(m.get("BODY")).contains(id)).isEmpty()) {
            return new Answer().error("笔记不存在");
        }
        return new Answer().ok().record(note);
    }

    /** A mail of the caller's box as a note's content: the subject as its first paragraph (the title), the body's text after it. */
    private Answer mailToNote(Map<String, Object> p, Caller c) {
        Map<String, Object> mail = store.get("CC_OPEN_EMAIL", Json.str(p.get("mail_id")));
        if (mail == null || !c.user.equals(mail.get("MAILBOX"))) {
            return new Answer().error("邮件不存在");
        }
        String body = Json.str(mail.get("CONTENT")).replaceAll("(?i)<br\\s*/?>|</p>|</div>", "\n").replaceAll("<[^>]*>", "").trim();
        List<Object> parags = new ArrayList<>();
        parags.add(SocketHub.map("type", "text", "content", Json.str(mail.get("SUBJECT"))));
        parags.add(SocketHub.map("type", "text", "content", body));
        return new Answer().ok().put("_DATA_", SocketHub.map("parags", parags));
    }
}
