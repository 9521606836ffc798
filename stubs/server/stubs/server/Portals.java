// Stand-in for the app's backend (office/chat server): the news portals (CC_OPEN_PORTAL) from the store.
package stubs.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Portals, their channels and articles are records that a publisher saves through the generic
 * service calls: {@code CC_OPEN_PORTAL} (PORTAL_ID, PORTAL_NAME, PORTAL_ORG, PORTAL_TYPE),
 * {@code CC_OPEN_PORTAL_CHANNEL} (CHANNEL_ID, PORTAL_ID, CHANNEL_NAME, CHANNEL_CODE, SORT) and
 * {@code CC_OPEN_PORTAL_NEWS} (ID, PORTAL_ID, CHANNEL_ID, SUBJECT, SHOW_TYPE, TOP_FLAG, PUBLISH_TIME …).
 * A channel's CHANNEL_CODE COMMEND_CODE lists the whole portal's articles and ATTENTION_CODE those of
 * the channels the user follows. What a user chooses is kept per user: the channels shown and their
 * order, the channels followed and the common portals.
 */
final class Portals {

    static final String PORTALS = "CC_OPEN_PORTAL";
    static final String CHANNELS = "CC_OPEN_PORTAL_CHANNEL";
    static final String NEWS = "CC_OPEN_PORTAL_NEWS";
    private static final String SHOWN = "CC_OPEN_PORTAL_USER_CHANNEL";
    private static final String FOLLOWED = "CC_OPEN_PORTAL_ATTENTION";
    private static final String COMMON = "CC_OPEN_PORTAL_USER";
    static final List<String> ACTS = Arrays.asList("getUserPortal", "saveUserPortalChannel", "getChannelNews",
            "attentionToChannel", "caneclChannelAttention", "getUserAttentionChannels", "getAllHavePortalOrgMobile",
            "saveAttentionPortalUser", "getAttentioPortalUser", "getAllOrgPortal", "attentionOrgPortalChannels",
            "queryNewsRecommendCount");

    /** The news app's own calls, {base}/getNewsTitle and {base}/getNewsContent: the portal's channels and articles. */
    static final String NEWS_APP = "NEWS_APP";
    static final List<String> NEWS_APP_CALLS = Arrays.asList("getNewsTitle", "getNewsContent");

    private final RecordStore store;
    private final Accounts accounts;

    Portals(RecordStore store, Accounts accounts) {
        this.store = store;
        this.accounts = accounts;
    }

    /**
     * An article's page, where the app opens it ({base}open/news/viewSub.jsp?serv=CC_APP_HISTORY_MSG&ID=…): its
     * title, time and content (the publisher's HTML) as a plain page; null when there is no such article.
     */
    static String articlePage(RecordStore store, String id) {
        Map<String, Object> news = store.get(NEWS, id);
        if (news == null) {
            return null;
        }
        String title = Json.str(news.get("SUBJECT")).replace("&", "&amp;").replace("<", "&lt;");
        return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1><p>"
                + Json.str(news.get("PUBLISH_TIME")) + "</p><div>" + Json.str(news.get("CONTENT")) + "</div></body></html>";
    }

    Services.Answer call(String act, Map<String, Object> p, Services.Caller c) {
        switch (act) {
            case "getUserPortal":
                return data(userPortal(Json.str(p.get("PORTAL_ID")), c.user));
            case "saveUserPortalChannel":
                store.upsert(SHOWN, "ID", c.user + "_" + Json.str(p.get("PORTAL_ID")),
                        SocketHub.map("PORTAL_ID", p.get("PORTAL_ID"), "CHANNEL_IDS", p.get("CHANNEL_IDS")), c.user);
                return data(new LinkedHashMap<>());
            case "getChannelNews":
                return channelNews(p, c.user);
            case "attentionToChannel":
            case "caneclChannelAttention":
                for (String channel : Json.str(p.get("CODES")).split(",")) {
                    if (act.startsWith("attention")) {
                        store.upsert(FOLLOWED, "ID", c.user + "_" + channel, SocketHub.map("CHANNEL_ID", channel,
                                "PORTAL_ID", p.get("PORTAL_ID")), c.user);
                    } else {
                        store.delete(FOLLOWED, c.user + "_" + channel);
                    }
                }
                return data(new LinkedHashMap<>());
            case "getUserAttentionChannels": {
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> ch : followedChannels(c.user)) {
                    out.add(channelRow(ch, c.user));
                }
                return data(out);
            }
            case "getAllHavePortalOrgMobile":
            case "getAttentioPortalUser":
            case "getAllOrgPortal": {
                List<Object> out = new ArrayList<>();
                String org = Json.str(p.get("ORG_CODE"));
                for (Map<String, Object> portal : store.all(PORTALS)) {
                    Map<String, Object> common = store.get(COMMON, c.user + "_" + portal.get("PORTAL_ID"));
                    if ("getAttentioPortalUser".equals(act) && common == null
                            || "getAllOrgPortal".equals(act) && !org.isEmpty() && !org.equals(portal.get("PORTAL_ORG"))) {
                        continue;
                    }
                    out.add(portalRow(portal, common));
                }
                return data(out);
            }
            case "saveAttentionPortalUser": {
                String pk = Json.str(p.get("_PK_"));
                if (!pk.isEmpty()) {
                    store.delete(COMMON, pk);
                } else if (store.get(PORTALS, Json.str(p.get("PORTAL_ID"))) == null) {
                    return new Services.Answer().error("门户不存在");
                } else {
                    store.upsert(COMMON, "ID", c.user + "_" + p.get("PORTAL_ID"), SocketHub.map("PORTAL_ID", p.get("PORTAL_ID")), c.user);
                }
                return data(new LinkedHashMap<>());
            }
            case "attentionOrgPortalChannels": {
                // without a portal: the portals (OTYPE 2, opened by their PORTAL_ID); with one: its channels (OTYPE 3)
                List<Object> out = new ArrayList<>();
                if (Json.str(p.get("PORTAL_ID")).isEmpty()) {
                    for (Map<String, Object> portal : store.all(PORTALS)) {
                        out.add(SocketHub.map("ID", portal.get("PORTAL_ID"), "NAME", portal.get("PORTAL_NAME"),
                                "PORTAL_ID", portal.get("PORTAL_ID"), "OTYPE", 2));
                    }
                }
                for (Map<String, Object> ch : channels(Json.str(p.get("PORTAL_ID")))) {
                    Map<String, Object> row = channelRow(ch, c.user);
                    row.put("ID", ch.get("CHANNEL_ID"));
                    row.put("NAME", ch.get("CHANNEL_NAME"));
                    row.put("OTYPE", 3);
                    out.add(row);
                }
                return data(out);
            }
            case "queryNewsRecommendCount":
            default: {
                String since = Json.str(p.get("RECENT_TIME"));
                long n = store.find(NEWS, r -> Json.str(r.get("PUBLISH_TIME")).compareTo(since) > 0).size();
                return data(new LinkedHashMap<>()).put("COUNT", String.valueOf(n));
            }
        }
    }

    /** The news app: its columns are the user's portal's channels, a column's page of ten the channel's articles. */
    Services.Answer newsApp(String act, Map<String, Object> p, Services.Caller c) {
        if ("getNewsTitle".equals(act)) {
            List<Object> columns = new ArrayList<>();
            for (Object ch : Json.list(userPortal("", c.user).get("CHANNEL_LIST"))) {
                Map<String, Object> channel = Json.map(ch);
                columns.add(SocketHub.map("name", channel.get("CHANNEL_NAME"), "app_ID", channel.get("CHANNEL_ID")));
            }
            return data(columns);
        }
        Map<String, Object> ch = store.get(CHANNELS, Json.str(p.get("app_id")));
        List<Object> content = new ArrayList<>();
        if (ch != null) {
            List<Map<String, Object>> news = news(ch, c.user);
            long from = (Math.max(1, Json.num(p.get("page_no"), 1)) - 1) * 10;
            for (Map<String, Object> r : news.subList((int) Math.min(news.size(), from), (int) Math.min(news.size(), from + 10))) {
                content.add(SocketHub.map("subject", r.get("SUBJECT"), "publish_time", Json.str(r.get("PUBLISH_TIME")),
                        "read_count", Json.str(r.get("READ_COUNT")), "image_url", Json.str(r.get("IMAGE_ID")),
                        "detailedUrl", Json.str(r.get("LINK")), "likeCount", Json.str(r.get("LIKE_COUNT")),
                        "isTop", Json.str(r.get("TOP_FLAG")), "file_ids", Json.str(r.get("FILE_ID"))));
            }
        }
        return data(new ArrayList<>()).put("newsContent", content);
    }

    private static Services.Answer data(Object data) {
        return new Services.Answer().ok().put("_DATA_", data);
    }

    /**
     * The portal asked for (by id or organisation), else the user's first common portal, else the one of
     * the user's organisation, else the first; with the channels the user shows (in the user's order) and
     * the others. Empty when there is no portal.
     */
    private Map<String, Object> userPortal(String asked, String user) {
        List<Map<String, Object>> all = store.all(PORTALS);
        Map<String, Object> portal = null;
        Map<String, Object> u = accounts.user(user);
        String org = u == null ? "" : Json.str(u.get("ODEPT_CODE"));
        for (Map<String, Object> one : all) {
            String id = Json.str(one.get("PORTAL_ID"));
            if (!asked.isEmpty() && (asked.equals(id) || asked.equals(one.get("PORTAL_ORG")))) {
                portal = one;
                break;
            }
            if (asked.isEmpty() && portal == null && store.get(COMMON, user + "_" + id) != null) {
                portal = one;
            }
        }
        if (portal == null && asked.isEmpty()) {
            for (Map<String, Object> one : all) {
                if (portal == null || org.equals(one.get("PORTAL_ORG")) && !org.equals(portal.get("PORTAL_ORG"))) {
                    portal = one;
                }
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        if (portal == null) {
            return out;
        }
        String id = Json.str(portal.get("PORTAL_ID"));
        for (String k : new String[]{"PORTAL_ID", "PORTAL_NAME", "PORTAL_ORG", "PORTAL_TYPE"}) {
            out.put(k, Json.str(portal.get(k)));
        }
        List<Map<String, Object>> channels = channels(id);
        Map<String, Object> shown = store.get(SHOWN, user + "_" + id);
        List<Object> chosen = new ArrayList<>();
        List<Object> others = new ArrayList<>();
        if (shown == null) {
            for (Map<String, Object> ch : channels) {
                chosen.add(channelRow(ch, user));
            }
        } else {
            List<String> order = Arrays.asList(Json.str(shown.get("CHANNEL_IDS")).split(","));
            for (String channel : order) {
                for (Map<String, Object> ch : channels) {
                    if (channel.equals(ch.get("CHANNEL_ID"))) {
                        Map<String, Object> row = channelRow(ch, user);
                        row.put("SORT", chosen.size() + 1);
                        chosen.add(row);
                    }
                }
            }
            for (Map<String, Object> ch : channels) {
                if (!order.contains(Json.str(ch.get("CHANNEL_ID")))) {
                    others.add(channelRow(ch, user));
                }
            }
        }
        out.put("CHANNEL_LIST", chosen);
        out.put("NOT_CHANNEL_LIST", others);
        return out;
    }

    private List<Map<String, Object>> channels(String portal) {
        List<Map<String, Object>> list = store.find(CHANNELS, r -> portal.equals(Json.str(r.get("PORTAL_ID"))));
        list.sort(Comparator.comparingLong(r -> Json.num(r.get("SORT"), 0)));
        return list;
    }

    private List<Map<String, Object>> followedChannels(String user) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> f : store.find(FOLLOWED, r -> user.equals(r.get("S_USER")))) {
            Map<String, Object> ch = store.get(CHANNELS, Json.str(f.get("CHANNEL_ID")));
            if (ch != null) {
                out.add(ch);
            }
        }
        return out;
    }

    /** The channel's articles, newest first (see channelNews). */
    private List<Map<String, Object>> news(Map<String, Object> ch, String user) {
        String code = Json.str(ch.get("CHANNEL_CODE"));
        List<String> followed = new ArrayList<>();
        for (Map<String, Object> f : followedChannels(user)) {
            followed.add(Json.str(f.get("CHANNEL_ID")));
        }
        List<Map<String, Object>> news = store.find(NEWS, r -> "COMMEND_CODE".equals(code) ? ch.get("PORTAL_ID").equals(r.get("PORTAL_ID"))
                : "ATTENTION_CODE".equals(code) ? followed.contains(Json.str(r.get("CHANNEL_ID")))
                : ch.get("CHANNEL_ID").equals(r.get("CHANNEL_ID")));
        news.sort(Comparator.comparing((Map<String, Object> r) -> Json.str(r.get("PUBLISH_TIME"))).reversed());
        return news;
    }

    /** A channel as the portal lists it, with the first page of its articles (the app shows these first). */
    private Map<String, Object> channelRow(Map<String, Object> ch, String user) {
        Map<String, Object> portal = store.get(PORTALS, Json.str(ch.get("PORTAL_ID")));
        Map<String, Object> row = new LinkedHashMap<>();
        for (String k : new String[]{"CHANNEL_ID", "CHANNEL_NAME", "CHANNEL_CODE", "PORTAL_ID", "SORT"}) {
            row.put(k, Json.str(ch.get(k)));
        }
        row.put("PORTAL_NAME", portal == null ? "" : Json.str(portal.get("PORTAL_NAME")));
        row.put("ATTENTION_FLAG", store.get(FOLLOWED, user + "_" + ch.get("CHANNEL_ID")) == null ? 2 : 1);
        List<Map<String, Object>> news = news(ch, user);
        row.put("NEWS_LIST", new ArrayList<>(news.subList(0, Math.min(10, news.size()))));
        return row;
    }

    private Map<String, Object> portalRow(Map<String, Object> portal, Map<String, Object> common) {
        Map<String, Object> dept = store.get(Accounts.DEPTS, Json.str(portal.get("PORTAL_ORG")));
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("_PK_", common == null ? "" : common.get("_PK_"));
        row.put("PORTAL_ID", portal.get("PORTAL_ID"));
        row.put("PORTAL_ORG", Json.str(portal.get("PORTAL_ORG")));
        row.put("NAME", portal.get("PORTAL_NAME"));
        row.put("PORTAL_NAME", portal.get("PORTAL_NAME"));
        row.put("DEPT_NAME", dept == null ? Json.str(portal.get("PORTAL_NAME")) : dept.get("DEPT_NAME"));
        row.put("PORTAL_FLAG", common == null ? 2 : 1);
        return row;
    }

    /**
     * A channel's articles, newest first and paged. The recommend channel answers its group (the
     * portal's articles) and the headline group (TT: the articles with TOP_FLAG 1), each with NEWS_LIST.
     */
    private Services.Answer channelNews(Map<String, Object> p, String user) {
        String portal = Json.str(p.get("PORTAL_ID"));
        Map<String, Object> ch = store.get(CHANNELS, Json.str(p.get("CHANNEL_ID")));
        if (ch == null) {
            return new Services.Answer().error("栏目不存在");
        }
        String code = Json.str(ch.get("CHANNEL_CODE"));
        List<Map<String, Object>> news = news(ch, user);
        Services.Answer answer = new Services.Answer().ok();
        Services.page(answer, news, p);
        if (!"COMMEND_CODE".equals(code)) {
            return answer;
        }
        List<Object> top = new ArrayList<>();
        for (Map<String, Object> r : news) {
            if ("1".equals(Json.str(r.get("TOP_FLAG")))) {
                top.add(r);
            }
        }
        return data(Arrays.asList(
                SocketHub.map("CHANNEL_ID", ch.get("CHANNEL_ID"), "PORTAL_ID", portal, "CHANNEL_CODE", code,
                        "CHANNEL_NAME", ch.get("CHANNEL_NAME"), "NEWS_LIST", answer.body.get("_DATA_")),
                SocketHub.map("CHANNEL_ID", "", "PORTAL_ID", portal, "CHANNEL_CODE", "TT", "NEWS_LIST", top)));
    }
}
