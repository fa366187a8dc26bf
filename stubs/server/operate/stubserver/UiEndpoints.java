// Stand-in for the SDK's own server, which is not to be had; written for the tests and the example game.
package operate.stubserver;

import static operate.stubserver.StandInServer.result;
import static operate.stubserver.StandInServer.hex;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The endpoints of the user-centre and sign-in screens and of the play-time limits, answered from
 * the request and a small in-memory state:
 * <ul>
 * <li>refresh tokens (as the game-center app hands them out) exchanged for a new session
 * ("/oauth/refresh", "/oauth/token/refresh");</li>
 * <li>the web login page ("/oauth/login"), whose form signs in or registers a user name with its
 * password and leads to the callback URL, which the SDK fetches itself ("/oauth/callback", one
 * ticket one use);</li>
 * <li>the user centre's index data and topics ("/recommend/index", "/forums"; a topic shows a red
 * dot until the user's visit is recorded at "/visit/history"), the pages they link to
 * ("/recommend/page") and the activation-code page ("/game/activation/code");</li>
 * <li>the play-time heartbeat ("/online/heartbeat"): seconds of play are added up per uid and
 * day from the durations each heartbeat session reports, and the answer follows the time left
 * under the daily limit of the player's kind (adult: no limit).</li>
 * </ul>
 * A test reaches the state through {@link #of(StandInServer)}.
 */
public class UiEndpoints {
    private static final Map<StandInServer, UiEndpoints> INSTALLED =
            Collections.synchronizedMap(new WeakHashMap<>());

    // Heartbeat result codes (the SDK's ResultCode)
    static final int HB_OK = 200, HB_ARG_ERR = 400, HB_TOKEN_ERR = 401,
            HB_ANTI_DISABLE = 701, HB_ANTI_CD_TOAST = 702, HB_ANTI_CD10 = 703, HB_ANTI_NOGAME = 704;
    // is_adult as the SDK sends it: 1 adult, 2 minor, 3 not verified
    static final int ADULT = 1, MINOR = 2, UNVERIFIED = 3;
    // The countdown starts when this many seconds are left
    static final int COUNTDOWN_FROM = 600;

    private static final class Player {
        final String uid, userName, nick;
        String password;
        final Map<String, Object> fields = new LinkedHashMap<>();

        Player(String uid, String userName, String nick) {
            this.uid = uid;
            this.userName = userName;
            this.nick = nick;
        }
    }

    private static final class Beat {
        final String uid;
        int lastDuration;

        Beat(String uid) {
            this.uid = uid;
        }
    }

    private final StandInServer server;
    private final Map<String, Player> players = new HashMap<>();          // uid -> player
    private final Map<String, String> refreshTokens = new HashMap<>();    // token -> uid
    private final Map<String, String> tickets = new HashMap<>();          // login ticket -> uid
    private final Map<String, Set<Integer>> visits = new HashMap<>();     // uid -> visited topic ids
    private final Map<String, String> assist = new LinkedHashMap<>();
    private final Map<String, Beat> beats = new HashMap<>();              // heartbeat token -> session
    private final Map<String, Integer> played = new HashMap<>();          // uid + "@" + day -> seconds
    private final Set<String> greeted = new HashSet<>();                  // uid + "@" + day
    private final Map<Integer, Integer> dailyLimits = new HashMap<>();    // is_adult -> seconds
    private int heartbeatInterval = 300;
    private boolean topicsPosted = true;                                 // the game circle has topics
    private String bubbleLink;                                            // the page the play-time bubbles link to
    private int nextUid = 20001;

    private UiEndpoints(StandInServer server) {
        this.server = server;
        dailyLimits.put(MINOR, 90 * 60);
        dailyLimits.put(UNVERIFIED, 60 * 60);
        String base = server.baseUrl();
        assist.put("game_assist_website_action", "");
        assist.put("game_assist_game_circle_action", "com.m4399.gamecenter.action.GAME_CIRCLE");
        assist.put("game_assist_strategy_action", "com.m4399.gamecenter.action.GAME_STRATEGY");
        assist.put("game_assist_gift_action", "");
        assist.put("game_assist_recommend", base + "/recommend/page?kind=games");
        assist.put("game_assist_vedio", base + "/recommend/page?kind=videos");
        assist.put("game_assist_game_circle_wap", base + "/recommend/page?kind=circle");
        assist.put("game_assist_gift_wap", base + "/recommend/page?kind=gift");
        assist.put("game_assist_strategy_wap", base + "/recommend/page?kind=strategy");
    }

    /** Adds the endpoints to the server. */
    public static void install(StandInServer server) {
        UiEndpoints ui = new UiEndpoints(server);
        INSTALLED.put(server, ui);
        server.route("/oauth/refresh", ui::refresh);
        server.route("/oauth/token/refresh", ui::refresh);
        server.route("/oauth/login", ui::loginPage);
        server.route("/oauth/login/submit", ui::loginSubmit);
        server.route("/oauth/callback", ui::loginCallback);
        server.route("/recommend/index", ui::recommendIndex);
        server.route("/recommend/page", ui::recommendPage);
        server.route("/forums", ui::forums);
        server.route("/visit/history", ui::visitHistory);
        server.route("/game/activation/code", ui::activationCodePage);
        server.route("/online/heartbeat", ui::heartbeat);
    }

    /** The endpoints installed on the server, or null. */
    public static UiEndpoints of(StandInServer server) {
        return INSTALLED.get(server);
    }

    // ---- state for tests

    /**
     * A refresh token for the account (made if new), as the game-center app hands it to the SDK
     * after its own sign-in or account switch.
     */
    public synchronized String issueRefreshToken(String uid, String userName, String nick) {
        player(uid, userName, nick);
        String token = hex(16);
        refreshTokens.put(token, uid);
        return token;
    }

    /** Registers a user name and password for the web login page; returns the uid. */
    public synchronized String registerUser(String userName, String password, String nick) {
        Player p = byName(userName);
        if (p == null) {
            p = player(String.valueOf(nextUid++), userName, nick);
        }
        p.password = password;
        return p.uid;
    }

    /** Sets one field of the user object sent at sign-in (e.g. "idcard_state", "vip_state"). */
    public synchronized void setUserField(String uid, String key, Object value) {
        Player p = players.get(uid);
        if (p == null) throw new IllegalArgumentException("no user " + uid);
        p.fields.put(key, value);
    }

    /** Sets a value of the index's game-assist data (e.g. "game_assist_game_circle_action"). */
    public synchronized void setAssist(String key, String value) {
        assist.put(key, value);
    }

    /** Whether the game circle has its topics yet (false: the index and "/forums" list none). */
    public synchronized void setTopicsPosted(boolean posted) {
        topicsPosted = posted;
    }

    /** The topic ids whose visit was recorded for the uid. */
    public synchronized Set<Integer> visits(String uid) {
        return new HashSet<>(visits.getOrDefault(uid, Collections.emptySet()));
    }

    /** The daily limit in seconds for a kind of player (2 minor, 3 not verified). */
    public synchronized void setDailyLimit(int isAdult, int seconds) {
        dailyLimits.put(isAdult, seconds);
    }

    /** The interval between heartbeats that the answers ask for. */
    public synchronized void setHeartbeatInterval(int seconds) {
        heartbeatInterval = seconds;
    }

    /** The page that the play-time bubbles link to from now on (none by default). */
    public synchronized void setBubbleLink(String url) {
        bubbleLink = url;
    }

    /** Seconds of play counted today for the uid. */
    public synchronized int playedSeconds(String uid) {
        return played.getOrDefault(dayKey(uid), 0);
    }

    /** Adds seconds of play for the uid today, as if played on another device. */
    public synchronized void addPlayedSeconds(String uid, int seconds) {
        played.merge(dayKey(uid), seconds, Integer::sum);
    }

    // ---- sign-in

    private Player player(String uid, String userName, String nick) {
        Player p = players.get(uid);
        if (p == null) {
            p = new Player(uid, userName, nick == null || nick.isEmpty() ? userName : nick);
            players.put(uid, p);
        }
        return p;
    }

    private Player byName(String userName) {
        for (Player p : players.values()) {
            if (p.userName.equals(userName)) return p;
        }
        return null;
    }

    /** A new live session for the player, as the user object the SDK applies. */
    private Map<String, Object> signIn(Player p) {
        Map<String, Object> u = server.userFields(server.addAccount(p.uid, p.userName, p.nick));
        u.putAll(p.fields);
        return u;
    }

    /**
     * Refresh token -> a new session of its account (code 200 and the user object). The device
     * JSON, built for the uid the app named, must name the same account.
     */
    private synchronized StandInServer.Response refresh(StandInServer.Request r) {
        String uid = refreshTokens.get(r.param("refresh_token"));
        if (uid == null) return StandInServer.Response.json(result(10601, "refresh_token 无效或已过期"));
        String deviceUid = Json.readField(r.params.get("device"), "uid");
        if (deviceUid != null && !deviceUid.isEmpty() && !deviceUid.equals(uid)) {
            return StandInServer.Response.json(result(10602, "账号与设备信息不符"));
        }
        Map<String, Object> answer = result(200, "ok");
        answer.put("result", signIn(players.get(uid)));
        return StandInServer.Response.json(answer);
    }

    /** The login form; "error" is shown above it. */
    private StandInServer.Response loginPage(StandInServer.Request r) {
        String error = r.param("error");
        String body = (error.isEmpty() ? "" : "<p style=\"color:#d33\">" + escape(error) + "</p>")
                + "<form action=\"/oauth/login/submit\" method=\"get\">"
                + "<input type=\"hidden\" name=\"game_key\" value=\"" + escape(r.param("game_key")) + "\">"
                + "<p>账号 <input name=\"username\"></p>"
                + "<p>密码 <input name=\"password\" type=\"password\"></p>"
                + "<p><button type=\"submit\">登录</button></p></form>"
                + "<p>新账号在首次登录时注册。</p>";
        return html(r.param("backup").isEmpty() ? "登录" : "登录（备用）", body);
    }

    /**
     * Signs in (or registers, for a new name) and leads the page to the callback URL with a
     * one-use ticket; a wrong password or an empty field shows the form again.
     */
    private synchronized StandInServer.Response loginSubmit(StandInServer.Request r) {
        String userName = r.param("username").trim();
        String password = r.param("password");
        String again = "/oauth/login?game_key=" + enc(r.param("game_key")) + "&error=";
        if (userName.isEmpty() || password.isEmpty()) {
            return redirect(server.baseUrl() + again + enc("请输入账号和密码"));
        }
        Player p = byName(userName);
        if (p == null) {
            p = player(String.valueOf(nextUid++), userName, userName);
            p.password = password;
        } else if (!password.equals(p.password)) {
            return redirect(server.baseUrl() + again + enc("账号或密码错误"));
        }
        String ticket = hex(12);
        tickets.put(ticket, p.uid);
        return redirect(server.baseUrl() + "/oauth/callback?ticket=" + ticket);
    }

    /** Ticket -> code "100" and the user object of a new session; an unknown or used ticket -> error. */
    private synchronized StandInServer.Response loginCallback(StandInServer.Request r) {
        String uid = tickets.remove(r.param("ticket"));
        if (uid == null) {
            Map<String, Object> answer = result("10603", "登录凭证无效或已使用");
            answer.put("error", "invalid_ticket");
            answer.put("error_description", "登录凭证无效或已使用，请重新登录");
            return StandInServer.Response.json(answer);
        }
        Map<String, Object> answer = result("100", "ok");
        answer.put("result", signIn(players.get(uid)));
        return StandInServer.Response.json(answer);
    }

    // ---- user centre

    /** The user named by the session ("state"), else by the device JSON's uid, or "". */
    private String uidOf(StandInServer.Request r) {
        String uid = server.liveUid(r.param("state"));
        if (uid == null) uid = Json.readField(r.params.get("device"), "uid");
        return uid == null ? "" : uid;
    }

    private static String gameKeyOf(StandInServer.Request r) {
        String key = Json.readField(r.params.get("device"), "game_key");
        return key == null ? "" : key;
    }

    private List<Object> topics(String uid, int first, String kind, String[] subjects) {
        Set<Integer> seen = visits.getOrDefault(uid, Collections.emptySet());
        List<Object> list = new ArrayList<>();
        if (!topicsPosted) return list;
        for (int i = 0; i < subjects.length; i++) {
            int tid = first + i;
            Map<String, Object> t = new LinkedHashMap<>();
            t.put("subject", subjects[i]);
            t.put("tid", tid);
            t.put("url", server.baseUrl() + "/recommend/page?kind=" + kind + "&id=" + tid);
            t.put("reddot", !seen.contains(tid));
            list.add(t);
        }
        return list;
    }

    private Map<String, Object> topicLists(String uid) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("forums_list", topics(uid, 1001, "topic",
                new String[]{"新版本活动汇总", "新手入门指南", "每周更新公告"}));
        m.put("qa_list", topics(uid, 2001, "question",
                new String[]{"充值未到账怎么办？", "如何找回账号？"}));
        return m;
    }

    /** The index: videos, recommended games, game-assist entries and the topic lists. */
    private synchronized StandInServer.Response recommendIndex(StandInServer.Request r) {
        String gameKey = gameKeyOf(r);
        if (gameKey.isEmpty()) return StandInServer.Response.json(result(400, "device.game_key missing"));
        String base = server.baseUrl();
        List<Object> videos = new ArrayList<>();
        for (int i = 1; i <= 4; i++) {
            Map<String, Object> v = new LinkedHashMap<>();
            v.put("name", "精彩视频 " + i);
            v.put("img", base + "/recommend/image?kind=video&id=" + i);
            v.put("link", base + "/recommend/page?kind=video&id=" + i);
            videos.add(v);
        }
        List<Object> games = new ArrayList<>();
        for (int i = 1; i <= 6; i++) {
            Map<String, Object> g = new LinkedHashMap<>();
            g.put("name", "推荐游戏 " + i);
            g.put("img", base + "/recommend/image?kind=game&id=" + i);
            g.put("download_link", base + "/recommend/page?kind=download&id=" + i);
            g.put("detail_url", base + "/recommend/page?kind=game&id=" + i);
            games.add(g);
        }
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("vedio_list", videos);
        res.put("recommend_list", games);
        res.put("recommend_reason", "玩过《" + gameKey + "》的玩家也在玩");
        res.putAll(assist);
        res.putAll(topicLists(uidOf(r)));
        Map<String, Object> answer = result(200, "ok");
        answer.put("result", res);
        return StandInServer.Response.json(answer);
    }

    /** The topic lists again (after an account switch). */
    private synchronized StandInServer.Response forums(StandInServer.Request r) {
        Map<String, Object> answer = result(200, "ok");
        answer.put("result", topicLists(uidOf(r)));
        return StandInServer.Response.json(answer);
    }

    /** Records that the uid opened the topic "forum_id" (a signed request). */
    private synchronized StandInServer.Response visitHistory(StandInServer.Request r) {
        String uid = r.param("uid");
        int tid;
        try {
            tid = Integer.parseInt(r.param("forum_id"));
        } catch (NumberFormatException e) {
            return StandInServer.Response.json(result(400, "forum_id 不正确"));
        }
        if (uid.isEmpty() || !r.param("sign").matches("[0-9a-f]{32}")) {
            return StandInServer.Response.json(result(400, "参数不正确"));
        }
        visits.computeIfAbsent(uid, k -> new HashSet<>()).add(tid);
        return StandInServer.Response.json(result(200, "ok"));
    }

    /** The pages the index links to. */
    private StandInServer.Response recommendPage(StandInServer.Request r) {
        String kind = r.param("kind");
        String id = escape(r.param("id"));
        switch (kind) {
            case "video":
                return html("精彩视频 " + id, "<p>视频 " + id + " 正在播放。</p>");
            case "game":
                return html("推荐游戏 " + id, "<p>游戏 " + id + " 的介绍。</p><a href=\"/recommend/page?kind=download&id="
                        + id + "\">下载</a>");
            case "download":
                return html("下载", "<p>游戏 " + id + " 的安装包准备中。</p>");
            case "topic":
            case "question":
                return html("帖子 " + id, "<p>帖子 " + id + " 的内容。</p>");
            default:
                return html(escape(kind), "<p>" + escape(kind) + " 页面。</p>");
        }
    }

    /**
     * A new activation code (registered with the core endpoints when they are installed), which
     * the page's button hands to the SDK through window.ActivationCode.onCode.
     */
    private StandInServer.Response activationCodePage(StandInServer.Request r) {
        String code = hex(4).toUpperCase();
        CoreEndpoints core = CoreEndpoints.of(server);
        if (core != null) core.addActivationCode(code);
        return html("获取激活码", "<p>你的激活码：<b>" + code + "</b></p>"
                + "<button onclick=\"window.ActivationCode.onCode('" + code + "')\">使用此激活码</button>");
    }

    // ---- play time

    private static String dayKey(String uid) {
        return uid + "@" + LocalDate.now();
    }

    private static Map<String, Object> button(String name, String func) {
        Map<String, Object> b = new LinkedHashMap<>();
        b.put("name", name);
        b.put("func", func);
        return b;
    }

    private static Map<String, Object> dialog(String content, String tips, boolean must, boolean onlyFirst,
                                              List<Object> buttons) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("type", 1);
        d.put("content", content);
        d.put("tips", tips);
        d.put("must", must ? 1 : 0);
        d.put("only_first", onlyFirst ? 1 : 0);
        d.put("buttons", buttons);
        return d;
    }

    private Map<String, Object> bubble(int type, String content) {
        Map<String, Object> b = new LinkedHashMap<>();
        b.put("type", type);
        b.put("content", content);
        if (bubbleLink != null) b.put("link", Collections.singletonMap("url", bubbleLink));
        return b;
    }

    private static String minutes(int seconds) {
        return Math.max(0, (seconds + 59) / 60) + "分钟";
    }

    /**
     * Adds the duration reported since the session's last heartbeat to the uid's play time of
     * the day and answers by the time left: none -> no more play (a must dialog); up to 10 minutes
     * -> the countdown with its reminders and final dialog; the first heartbeat of the day -> a
     * reminder of the day's limit; else a plain answer. Adults get no limit at all.
     */
    private synchronized StandInServer.Response heartbeat(StandInServer.Request r) {
        long uidNumber;
        int isAdult, duration;
        try {
            uidNumber = Long.parseLong(r.param("uid"));
            isAdult = Integer.parseInt(r.param("is_adult"));
            duration = Integer.parseInt(r.param("duration"));
            Integer.parseInt(r.param("gid"));
        } catch (NumberFormatException e) {
            return hbAnswer(HB_ARG_ERR, "参数不正确", new LinkedHashMap<>());
        }
        if (uidNumber <= 0 || isAdult < ADULT || isAdult > UNVERIFIED) {
            return hbAnswer(HB_ARG_ERR, "参数不正确", new LinkedHashMap<>());
        }
        String uid = String.valueOf(uidNumber);
        String token = r.param("token");
        Beat beat;
        if (token.isEmpty()) {
            token = hex(12);
            beat = new Beat(uid);
            beats.put(token, beat);
        } else {
            beat = beats.get(token);
            if (beat == null || !beat.uid.equals(uid)) {
                return hbAnswer(HB_TOKEN_ERR, "token 无效", new LinkedHashMap<>());
            }
        }
        // The duration grows over a session; a smaller one starts again from 0.
        int delta = duration >= beat.lastDuration ? duration - beat.lastDuration : Math.max(duration, 0);
        beat.lastDuration = Math.max(duration, 0);
        played.merge(dayKey(uid), delta, Integer::sum);

        Map<String, Object> res = new LinkedHashMap<>();
        res.put("token", token);
        res.put("interval", heartbeatInterval);
        if (isAdult == ADULT) {
            return hbAnswer(HB_ANTI_DISABLE, "成年用户不受时长限制", res);
        }
        int limit = dailyLimits.getOrDefault(isAdult, 60 * 60);
        int left = limit - played.getOrDefault(dayKey(uid), 0);
        res.put("time_remaining", Math.max(left, 0));
        String kind = isAdult == MINOR ? "未成年玩家" : "未实名玩家";
        List<Object> pops = new ArrayList<>();
        res.put("pop_config", pops);

        if (left <= 0) {
            List<Object> buttons = new ArrayList<>();
            buttons.add(button("退出游戏", "exit_game"));
            buttons.add(isAdult == UNVERIFIED ? button("实名认证", "wssfxx") : button("切换账号", "switch_account"));
            pops.add(dialog("今日游戏时间已用完", kind + "每日可玩" + minutes(limit) + "，请明天再来。", true, false, buttons));
            return hbAnswer(HB_ANTI_NOGAME, "no more play", res);
        }
        if (left <= COUNTDOWN_FROM) {
            pops.add(bubble(2, "今日剩余游戏时间" + minutes(left)));
            List<Object> countdown = new ArrayList<>();
            for (int moment : new int[]{300, 60}) {
                if (moment < left) {
                    Map<String, Object> m = bubble(2, "今日剩余游戏时间" + minutes(moment));
                    m.put("moment", moment);
                    countdown.add(m);
                }
            }
            res.put("countdown", countdown);
            List<Object> buttons = new ArrayList<>();
            buttons.add(button("退出游戏", "exit_game"));
            Map<String, Object> offline = dialog("今日游戏时间已用完", kind + "每日可玩" + minutes(limit) + "。", true, false,
                    buttons);
            res.put("offline", offline);
            return hbAnswer(HB_ANTI_CD10, "countdown", res);
        }
        if (greeted.add(dayKey(uid))) {
            List<Object> buttons = new ArrayList<>();
            buttons.add(button("知道了", "close"));
            if (isAdult == UNVERIFIED) buttons.add(button("实名认证", "wssfxx"));
            pops.add(dialog("健康游戏提醒", kind + "今日还可游戏" + minutes(left) + "。", false, true, buttons));
            pops.add(bubble(2, "今日剩余游戏时间" + minutes(left)));
            return hbAnswer(HB_ANTI_CD_TOAST, "reminder", res);
        }
        return hbAnswer(HB_OK, "ok", res);
    }

    private static StandInServer.Response hbAnswer(int code, String message, Map<String, Object> res) {
        Map<String, Object> answer = result(code, message);
        answer.put("result", res);
        return StandInServer.Response.json(answer);
    }

    // ---- plumbing

    private static StandInServer.Response html(String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>"
                + title + "</h3>" + body + "</body></html>";
        return new StandInServer.Response(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    /** A page that goes on to the URL at once (the stand-in answers no HTTP redirects). */
    private static StandInServer.Response redirect(String url) {
        String u = escape(url);
        return html("请稍候", "<meta http-equiv=\"refresh\" content=\"0;url=" + u + "\"><a href=\"" + u + "\">继续</a>");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
