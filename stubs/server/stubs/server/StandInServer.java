// Stand-in for the app's backend (office/chat server): started in-process by the tests and by the start.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's backend, in this process on free ports of 127.0.0.1: HTTP service calls at
 * {@code {base}SERV.act.do}, uploads at {@code {base}file/}, downloads at {@code {base}file/FILE_ID}
 * and pictures at {@code {base}icon/user|group|app/CODE} (JDK HTTP server), and the long
 * connection as Socket.IO v2 (netty-socketio), whose address the sign-in answers in CONF_VARS.
 * Nothing is stored but what the app and {@link #addUser} put in.
 *
 * <pre>
 * StandInServer s = StandInServer.start();
 * s.addUser("zhangsan", "secret", "张三", "总部");
 * ... the app signs in at s.httpBase() ...
 * s.stop();
 * </pre>
 */
public final class StandInServer {

    private static final Pattern SERVICE = Pattern.compile("^(.+)\\.([^.]+)\\.do$");
    private static final boolean LOG = System.getProperty("standin.server.log") != null;

    private final RecordStore store = new RecordStore();
    private final Accounts accounts = new Accounts(store);
    private final FileStore files = new FileStore(store);
    private final Services services = new Services(accounts, store, files);
    private final Flows flows = new Flows(store, accounts);
    private final HttpServer http;
    private final ExecutorService pool;
    private final SocketHub hub;

    private StandInServer() throws IOException {
        hub = new SocketHub(accounts, store, services, freePort());
        services.setHub(hub);
        flows.setHub(hub);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    /**
     * Starts the HTTP and socket servers on free ports of 127.0.0.1. The socket server's port is
     * free when chosen but bound later, so another process may take it first: then a new port is tried.
     */
    public static StandInServer start() {
        for (int attempt = 1; ; attempt++) {
            StandInServer s = null;
            try {
                s = new StandInServer();
                s.hub.start();
                s.http.start();
                return s;
            } catch (IOException e) {
                if (s != null) {
                    s.stop();
                }
                if (attempt == 3) {
                    throw new IllegalStateException("stand-in server did not start", e);
                }
            }
        }
    }

    /** The HTTP address to enter as the app's server, e.g. http://127.0.0.1:PORT (no trailing slash). */
    public String httpBase() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The socket address the sign-in answers. */
    public String socketUrl() {
        return hub.url();
    }

    /**
     * Adds a user who can sign in with that login name (also taken as mobile number when it is one)
     * and password; the organisation is made on first use. Returns the new user's code.
     */
    public String addUser(String loginName, String password, String name, String org) {
        return accounts.addUser(loginName, password, name, org);
    }

    /**
     * Area flows: the office system sends a to-do item (todoTitle, todoCatalog 1 to do / 2 to read, appCode ...)
     * from one user to another; returns the stored item with its todoId.
     */
    public Map<String, Object> sendTodo(String fromUser, String toUser, Map<String, Object> fields) {
        return flows.send(fromUser, toUser, fields);
    }

    /** Area flows: the office system marks the item handled. */
    public Map<String, Object> finishTodo(String todoId) {
        return flows.finish(todoId);
    }

    /** Stores a record of that service (e.g. an app definition an administrator adds), keyed by its id column. */
    public Map<String, Object> addRecord(String serv, String idColumn, Map<String, Object> fields) {
        return store.upsert(serv, idColumn, Json.str(fields.get(idColumn)), fields, null);
    }

    /** Stops both servers; the socket server's threads wind down in the background (netty takes seconds). */
    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        Thread t = new Thread(hub::stop, "stand-in-socket-stop");
        t.setDaemon(true);
        t.start();
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 0, java.net.InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
            String[] segments = path.split("/");
            String last = segments.length == 0 ? "" : segments[segments.length - 1];
            byte[] body = Requests.readAll(ex.getRequestBody());
            String token = null;
            String user = null;
            for (String t : tokens(ex)) {
                if (token == null || user == null && accounts.sessionUser(t) != null) {
                    token = t;
                    user = accounts.sessionUser(t);
                }
            }
            Services.Caller caller = new Services.Caller(user, token, ex.getRequestHeaders().getFirst("X-DEVICE-NAME"));
            Matcher m = SERVICE.matcher(last);
            if (m.matches() || Portals.NEWS_APP_CALLS.contains(last)) {
                Requests req = Requests.parse(ex.getRequestURI().getRawQuery(),
                        ex.getRequestHeaders().getFirst("Content-Type"), body);
                service(ex, m.matches() ? m.group(1) : Portals.NEWS_APP, m.matches() ? m.group(2) : last, req.params, caller);
            } else if (Flows.handles(last)) {
                Requests req = Requests.parse(ex.getRequestURI().getRawQuery(),
                        ex.getRequestHeaders().getFirst("Content-Type"), body);
                Services.Answer a = flows.call(last, req.params, caller);
                if (LOG) {
                    System.err.println("stand-in: " + path + " " + Json.write(req.params) + " -> " + Json.write(a.body));
                }
                json(ex, a.status, a.body, null);
            } else if (path.matches(".*/rh-auth/(AuthServ|TokenServ)$")) { // area: webview (single sign-on)
                Requests req = Requests.parse(ex.getRequestURI().getRawQuery(),
                        ex.getRequestHeaders().getFirst("Content-Type"), body);
                json(ex, 200, services.sso(last, req.params).body, null);
            } else if ("POST".equals(ex.getRequestMethod()) && path.matches(".*/file/?$")) {
                upload(ex, body, caller);
            } else if ("GET".equals(ex.getRequestMethod()) && DocView.handles(segments)) { // area: favourites (documents)
                DocView.serve(ex, segments, files);
            } else if ("GET".equals(ex.getRequestMethod()) && segments.length >= 2 && "webmail".equals(segments[segments.length - 2])
                    && services.webMailPage(last) != null) { // area: mail (the enterprise web mail's page)
                html(ex, services.webMailPage(last));
            } else if ("GET".equals(ex.getRequestMethod()) && path.endsWith("/open/news/viewSub.jsp")) { // area: news
                String query = ex.getRequestURI().getRawQuery();
                String page = Portals.articlePage(store, Json.str(Requests.parseForm(query == null ? "" : query).get("ID")));
                if (page == null) {
                    json(ex, 404, new Services.Answer().error("文章不存在").body, null);
                } else {
                    html(ex, page);
                }
            } else if ("GET".equals(ex.getRequestMethod()) || "HEAD".equals(ex.getRequestMethod())) {
                download(ex, segments);
            } else {
                json(ex, 404, new Services.Answer().error("不存在的地址：" + path).body, null);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            json(ex, 500, new Services.Answer().error(String.valueOf(e)).body, null);
        } finally {
            ex.close();
        }
    }

    private void service(HttpExchange ex, String serv, String act, Map<String, Object> params, Services.Caller c) throws IOException {
        if (LOG) {
            System.err.println("stand-in: " + serv + "." + act + " " + Json.write(params) + " user=" + c.user);
        }
        Services.Answer a;
        if (c.user == null && !services.isPublic(serv, act)) {
            // only a call without a valid session gets 401 (the app then returns to sign-in)
            a = new Services.Answer().error("未登录或登录已失效");
            a.status = 401;
        } else {
            a = services.call(serv, act, params, c);
        }
        if (LOG) {
            System.err.println("stand-in: -> " + a.status + " " + Json.write(a.body));
        }
        json(ex, a.status, a.body, a.setCookie);
    }

    private void upload(HttpExchange ex, byte[] body, Services.Caller c) throws IOException {
        if (c.user == null) {
            json(ex, 401, new Services.Answer().error("未登录或登录已失效").body, null);
            return;
        }
        Requests req = Requests.parse(ex.getRequestURI().getRawQuery(), ex.getRequestHeaders().getFirst("Content-Type"), body);
        if (req.files.isEmpty()) {
            json(ex, 200, new Services.Answer().error("没有上传文件").body, null);
            return;
        }
        List<Object> saved = new ArrayList<>();
        for (Requests.FilePart part : req.files) {
            saved.add(files.save(part, req.params, c.user));
        }
        json(ex, 200, new Services.Answer().ok().put("_DATA_", saved).body, null);
    }

    /**
     * Any GET whose path holds a stored FILE_ID (e.g. {base}file/ID) returns that file, without a
     * session; ?size=N gives an image scaled to fit N, and a Range header a part of the bytes.
     * {base}icon/user|group|app/CODE gives the picture file of that user (USER_IMG_SRC), group
     * (GROUP_IMG) or app (IMG).
     */
    private void download(HttpExchange ex, String[] segments) throws IOException {
        String fileId = null;
        int icon = java.util.Arrays.asList(segments).indexOf("icon");
        if (icon >= 0 && icon + 2 < segments.length) {
            fileId = iconFile(segments[icon + 1], segments[icon + 2]);
        }
        for (int i = segments.length - 1; i >= 0 && fileId == null && icon < 0; i--) {
            String seg = segments[i];
            int dot = seg.lastIndexOf('.');
            for (String candidate : new String[]{seg, dot > 0 ? seg.substring(0, dot) : seg}) {
                if (fileId == null && files.bytes(candidate) != null) {
                    fileId = candidate;
                }
            }
        }
        if (fileId == null) {
            json(ex, 404, new Services.Answer().error("文件不存在").body, null);
            return;
        }
        Map<String, Object> rec = files.record(fileId);
        byte[] data = files.bytes(fileId);
        String type = rec == null ? "application/octet-stream" : Json.str(rec.get("FILE_MTYPE"));
        Map<String, Object> query = Requests.parseForm(ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery());
        long size = Json.num(query.get("size"), 0);
        if (size > 0) {
            java.awt.image.BufferedImage image = FileStore.image(data);
            if (image != null) {
                data = FileStore.scaled(image, (int) size);
                type = image.getColorModel().hasAlpha() ? "image/png" : "image/jpeg";
            }
        }
        int status = 200;
        int from = 0;
        int to = data.length - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher rm = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range);
        if (rm != null && rm.matches() && data.length > 0) {
            if (!rm.group(1).isEmpty()) {
                from = (int) Math.min(Long.parseLong(rm.group(1)), data.length - 1);
            }
            if (!rm.group(2).isEmpty()) {
                to = (int) Math.min(Long.parseLong(rm.group(2)), data.length - 1);
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (rec != null) {
            ex.getResponseHeaders().set("Content-Disposition", "inline; filename*=UTF-8''"
                    + java.net.URLEncoder.encode(Json.str(rec.get("FILE_NAME")), "UTF-8").replace("+", "%20"));
        }
        int length = Math.max(0, to - from + 1);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, length == 0 ? -1 : length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data, from, length);
        }
    }

    /** The stored picture file of a user, group or app, or null when it has none. */
    private String iconFile(String kind, String code) {
        Map<String, Object> rec;
        String column;
        if ("user".equals(kind)) {
            rec = accounts.user(code);
            column = "USER_IMG_SRC";
        } else if ("group".equals(kind)) {
            rec = store.get("CC_ORG_GROUP", code);
            column = "GROUP_IMG";
        } else if ("app".equals(kind)) {
            rec = store.get("CC_OPEN_APP_DEF", code);
            column = "IMG";
        } else {
            return null;
        }
        String fileId = rec == null ? "" : Json.str(rec.get(column));
        return files.bytes(fileId) != null ? fileId : null;
    }

    private static void json(HttpExchange ex, int status, Map<String, Object> body, String cookie) throws IOException {
        byte[] bytes = Json.write(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        if (cookie != null) {
            ex.getResponseHeaders().add("Set-Cookie", cookie);
        }
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A plain page of the stand-in's own (the web mail's, a news article's). */
    private static void html(HttpExchange ex, String page) throws IOException {
        byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html;charset=UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The session tokens sent: the X-XSRF-TOKEN header, then the JSESSIONID cookie. */
    private static List<String> tokens(HttpExchange ex) {
        List<String> out = new ArrayList<>();
        String header = ex.getRequestHeaders().getFirst("X-XSRF-TOKEN");
        if (header != null && !header.isEmpty()) {
            out.add(header);
        }
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String line : cookies) {
                for (String part : line.split(";")) {
                    String[] kv = part.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals("JSESSIONID") && !kv[1].isEmpty()) {
                        out.add(kv[1]);
                    }
                }
            }
        }
        return out;
    }

    // area: settings

    /** The SMS gateway's outbox: the check code last "texted" to that mobile number, null if none. */
    public String smsCode(String mobile) {
        Map<String, Object> sent = store.get("CC_MSG_VALIDATE", mobile);
        return sent == null ? null : Json.str(sent.get("MSG_CODE"));
    }

    /** The administrator puts a file (e.g. an app package) in the server's file store; its download address. */
    public String publishFile(String name, byte[] data) {
        Map<String, Object> rec = files.save(new Requests.FilePart(name, "application/octet-stream", data),
                new java.util.HashMap<String, Object>(), null);
        return httpBase() + "/file/" + Json.str(rec.get("FILE_ID")) + "/" + name;
    }

    /** The records the server holds in a table (SY_COMM_FILE for uploaded files). */
    public List<Map<String, Object>> records(String serv) {
        return store.all(serv);
    }

    /** The server sends a user's devices an event of that category (system, version, REMOTE_DESTORY, UPLOAD_LOG ...). */
    public void pushEvent(String userCode, String category, Map<String, Object> datas) {
        hub.pushEvent(userCode, category, datas, null, null);
    }

    // area: apps
    /** Enters an app definition (NAME, APP_CODE, ACCESS_URL, CLASS_NAME, ACCESS_TYPE ...) as the administrator does; returns its APP_ID. */
    public String addApp(java.util.Map<String, Object> fields) {
        return services.addApp(fields);
    }

    /** The user that a single-sign-on access token names (as a web app asks the server), or null. */
    public String ssoUser(String accessToken) {
        return services.ssoUser(accessToken);
    }

    /** An app's backend raises its badge (unread count) for the user with that code. */
    public void appRedFlag(String userCode, String appCode, int unread) {
        services.appRedFlag(userCode, appCode, unread);
    }

    /** An app's backend (an official account) sends the user with that code a text message. */
    public void appMessage(String appId, String appName, String userCode, String text) {
        services.appMessage(appId, appName, userCode, text);
    }

    /** An app's backend sends the user with that code a message of this body type (news_richtextlist ...). */
    public void appMessage(String appId, String appName, String userCode, String bodyType, String body) {
        hub.sendAppMessage(appId, appName, userCode, bodyType, body);
    }
}
