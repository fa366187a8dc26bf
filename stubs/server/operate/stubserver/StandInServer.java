// Stand-in for the SDK's own server, which is not to be had; written for the tests and the example game.
package operate.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small HTTP server on 127.0.0.1 that answers the SDK's calls from an in-memory state (game configs,
 * accounts, sessions, old tokens, analytics events). More endpoint sets can be added with {@link #route}.
 */
public class StandInServer {

    /** One endpoint: computes a response from a request. */
    public interface Endpoint {
        Response handle(Request request) throws Exception;
    }

    /** A decoded request: form body and query string merged into params (UTF-8). */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final byte[] body;

        public Request(String method, String path, Map<String, String> params, byte[] body) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.body = body;
        }

        /** The param's value, or "" when absent. */
        public String param(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }
    }

    /** An answer: HTTP status, content type and body. */
    public static final class Response {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        /** A JSON answer rendered by {@link Json#write}. */
        public static Response json(int status, Object value) {
            return new Response(status, "application/json; charset=utf-8",
                    Json.write(value).getBytes(StandardCharsets.UTF_8));
        }

        public static Response json(Object value) {
            return json(200, value);
        }
    }

    private static final class Account {
        final String uid, userName, nick;

        Account(String uid, String userName, String nick) {
            this.uid = uid;
            this.userName = userName;
            this.nick = nick;
        }
    }

    private static final class Session {
        final String state, code, accessToken, uid;
        boolean live = true;

        Session(String state, String code, String accessToken, String uid) {
            this.state = state;
            this.code = code;
            this.accessToken = accessToken;
            this.uid = uid;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, Endpoint> routes = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, Integer> hits = new HashMap<>();
    private final Map<String, Map<String, Object>> gameConfigs = new HashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> oldTokens = new HashMap<>();
    private final List<String[]> events = new ArrayList<>();
    private final Map<String, List<Map<String, Object>>> messages = new HashMap<>();
    private boolean configAvailable = true;

    private final HttpServer server;
    private ExecutorService executor;

    public StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        route("/game/config", this::gameConfig);
        route("/oauth/check", this::oauthCheck);
        route("/oauth/migrate", this::oauthMigrate);
        route("/oauth/logout", this::oauthLogout);
        route("/stats/event", this::statsEvent);
        route("/message/status", this::messageStatus);
        CoreEndpoints.install(this);
        UiEndpoints.install(this);
        WidgetEndpoints.install(this);
        PayEndpoints.install(this);
        RechargeEndpoints.install(this);
        TempAccountEndpoints.install(this);
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        s.start();
        System.out.println(s.baseUrl());
    }

    public void start() {
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** Adds (or replaces) the endpoint answering the given path, e.g. "/guest/create". */
    public void route(String path, Endpoint endpoint) {
        routes.put(path, endpoint);
    }

    /** Number of requests received for the path. */
    public synchronized int hits(String path) {
        Integer n = hits.get(path);
        return n == null ? 0 : n;
    }

    /** Every analytics event received so far, as {event, data}. */
    public synchronized List<String[]> events() {
        return new ArrayList<>(events);
    }

    /** Changes one value of a game's online configuration (the defaults are copied first). */
    public synchronized void setGameConfig(String gameKey, String key, Object value) {
        configOf(gameKey).put(key, value);
    }

    /** When false, /game/config answers HTTP 500. */
    public synchronized void setConfigAvailable(boolean available) {
        configAvailable = available;
    }

    /** Creates an account with a live session; returns the session's state token. */
    public synchronized String addAccount(String uid, String userName, String nick) {
        accounts.put(uid, new Account(uid, userName, nick));
        return newSession(uid).state;
    }

    /** The code of the session named by the state token, or null. */
    public synchronized String sessionCode(String state) {
        Session s = sessions.get(state);
        return s == null ? null : s.code;
    }

    /** The uid of the live session named by the state token, or null (for other endpoint sets). */
    public synchronized String liveUid(String state) {
        Session s = sessions.get(state);
        return s != null && s.live ? s.uid : null;
    }

    /** Leaves an unread message (a pushed news item) for a user. */
    public synchronized void addMessage(String uid, String title, String content, String url) {
        Map<String, Object> news = new LinkedHashMap<>();
        news.put("title", title);
        news.put("content", content);
        news.put("url", url);
        messages.computeIfAbsent(uid, k -> new ArrayList<>()).add(news);
    }

    /** Ends a session as if it had expired (the check then answers 608). */
    public synchronized void expireSession(String state) {
        Session s = sessions.get(state);
        if (s != null) s.live = false;
    }

    /** Registers an old SDK's token for an existing account; it can be migrated once. */
    public synchronized void addOldToken(String token, String uid) {
        if (!accounts.containsKey(uid)) throw new IllegalArgumentException("no account " + uid);
        oldTokens.put(token, uid);
    }

    // ---- HTTP plumbing

    private void serve(HttpExchange ex) throws IOException {
        Response response;
        try {
            String path = ex.getRequestURI().getPath();
            synchronized (this) {
                hits.merge(path, 1, Integer::sum);
            }
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> params = new LinkedHashMap<>();
            decodeForm(ex.getRequestURI().getRawQuery(), params);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type == null || type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
                decodeForm(new String(body, StandardCharsets.UTF_8), params);
            }
            // a route also answers the paths under it (a page's /web/<type>/<uid>/<top_bar>)
            String route = path;
            while (!routes.containsKey(route) && route.lastIndexOf('/') > 0) route = route.substring(0, route.lastIndexOf('/'));
            Endpoint endpoint = routes.get(route);
            response = endpoint == null
                    ? Response.json(404, result(404, "no such endpoint: " + path))
                    : endpoint.handle(new Request(ex.getRequestMethod(), path, params, body));
        } catch (Exception e) {
            response = Response.json(500, result(500, String.valueOf(e)));
        }
        ex.getResponseHeaders().set("Content-Type", response.contentType);
        boolean noBody = "HEAD".equals(ex.getRequestMethod()) || response.body.length == 0;
        ex.sendResponseHeaders(response.status, noBody ? -1 : response.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (!noBody) out.write(response.body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void decodeForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** A {code, message} answer; shared by the endpoint sets. */
    static Map<String, Object> result(Object code, String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("message", message);
        return m;
    }

    /** Random hex of the given number of bytes; shared by the endpoint sets. */
    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    private Session newSession(String uid) {
        Session s = new Session(hex(16), hex(8), hex(16), uid);
        sessions.put(s.state, s);
        return s;
    }

    private Map<String, Object> configOf(String gameKey) {
        return gameConfigs.computeIfAbsent(gameKey, k -> {
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("game_name", "示例游戏");
            c.put("client_id", "");
            c.put("game_box_id", "-1");
            c.put("forums_id", "0");
            c.put("circle_id", "");
            c.put("autoupdate", false);
            c.put("assistant", true);
            c.put("ping_address", "");
            c.put("ping_num_one", 100);
            c.put("ping_num_two", 300);
            c.put("show_dynamic", true);
            c.put("client_phone", "");
            c.put("client_qq", "");
            c.put("client_qq_url", "");
            c.put("customer_service", true);
            c.put("suid_enabled", false);
            c.put("heartbeat_time_interval", 20);
            c.put("gamewatcher_time_interval", 5);
            c.put("game_union", "union-" + k);
            c.put("pay_config", PayEndpoints.defaultPayConfig());
            return c;
        });
    }

    /** The user object of a session, as the session check answers it; null for an unknown state. */
    public synchronized Map<String, Object> userFields(String state) {
        Session s = sessions.get(state);
        return s == null ? null : userFields(s);
    }

    private Map<String, Object> userFields(Session s) {
        Account a = accounts.get(s.uid);
        String phone = CoreEndpoints.of(this).boundPhone(a.uid);
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("state", s.state);
        u.put("code", s.code);
        u.put("nick", a.nick);
        u.put("uid", a.uid);
        u.put("suid", "");
        u.put("bindedphone", phone == null ? "" : phone);
        u.put("username", a.userName);
        u.put("avatar_middle", "");
        u.put("hello", "欢迎回来，" + a.nick);
        u.put("access_token", s.accessToken);
        u.put("account_type", "4399");
        u.put("activated", true);
        u.put("phone_bound", phone == null ? 0 : 1);
        u.put("id_checked", false);
        u.put("id_checked_real", false);
        u.put("idcard_state", 0);
        u.put("vip_state", 0);
        u.put("idcard_editable", true);
        u.put("vip_qq", "");
        u.put("vip_qq_name", "");
        return u;
    }

    // ---- endpoints

    /** Online configuration of the game named by device.game_key; HTTP 500 while made unavailable. */
    private synchronized Response gameConfig(Request r) {
        if (!configAvailable) return Response.json(500, result(500, "config unavailable"));
        String gameKey = Json.readField(r.params.get("device"), "game_key");
        if (gameKey == null || gameKey.isEmpty()) return Response.json(result(400, "device.game_key missing"));
        Map<String, Object> answer = result(200, "ok");
        answer.put("result", new LinkedHashMap<>(configOf(gameKey)));
        return Response.json(answer);
    }

    /** Session check: live state → user fields ("200"); none/unknown → "607", ended → "608", with login URLs. */
    private synchronized Response oauthCheck(Request r) {
        Session s = sessions.get(r.param("state"));
        if (s != null && s.live) {
            Map<String, Object> answer = result("200", "ok");
            answer.put("result", userFields(s));
            return Response.json(answer);
        }
        String gameKey = Json.readField(r.params.get("device"), "game_key");
        String key = URLEncoder.encode(gameKey == null ? "" : gameKey, StandardCharsets.UTF_8);
        Map<String, Object> login = new LinkedHashMap<>();
        login.put("login_url", baseUrl() + "/oauth/login?game_key=" + key);
        login.put("login_url_backup", baseUrl() + "/oauth/login?backup=1&game_key=" + key);
        Map<String, Object> answer = s == null ? result("607", "need login") : result("608", "session ended");
        answer.put("result", login);
        return Response.json(answer);
    }

    /** Old SDK token → new live session with the user fields; each token works once. */
    private synchronized Response oauthMigrate(Request r) {
        String uid = oldTokens.remove(r.param("accessToken"));
        if (uid == null || !accounts.containsKey(uid)) return Response.json(result(604, "token invalid"));
        Map<String, Object> answer = result(200, "ok");
        answer.put("result", userFields(newSession(uid)));
        return Response.json(answer);
    }

    /** Logout: ends a live session; otherwise 10207. */
    private synchronized Response oauthLogout(Request r) {
        Session s = sessions.get(r.param("state"));
        if (s == null || !s.live) return Response.json(result(10207, "not logged in"));
        s.live = false;
        return Response.json(result(200, "ok"));
    }

    /** Analytics: records {event, data}. */
    private synchronized Response statsEvent(Request r) {
        events.add(new String[]{r.param("event"), r.param("data")});
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", 200);
        return Response.json(answer);
    }

    // Unread messages of the session's user: whether there are any, and the newest as news.
    private synchronized Response messageStatus(Request r) {
        String uid = liveUid(r.param("state"));
        Map<String, Object> answer = new LinkedHashMap<>();
        if (uid == null) {
            answer.put("code", 10207);
            answer.put("message", "not logged in");
            return Response.json(answer);
        }
        List<Map<String, Object>> unread = messages.getOrDefault(uid, new ArrayList<>());
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("has_message", !unread.isEmpty());
        if (!unread.isEmpty()) {
            result.put("news", unread.get(unread.size() - 1));
        }
        answer.put("code", 200);
        answer.put("result", result);
        return Response.json(answer);
    }
}
