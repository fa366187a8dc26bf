// Stand-in for the SDK's own server, which is not to be had; written for the tests and the example game.
package operate.stubserver;

import static operate.stubserver.StandInServer.result;
import static operate.stubserver.StandInServer.hex;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import io.sigpipe.jbsdiff.Diff;

/**
 * The endpoints of the SDK's core jobs (activation, real name, VIP info, web pages, self-update,
 * play-state collection, crash logs, delayed coupons, captchas and phone binding, real-name dialog
 * texts and tips), answered from the request and a small in-memory state. Users are named by the
 * live session of "state" (see {@link StandInServer#liveUid}) or, where the SDK sends no session,
 * by the uid of the device JSON. A test reaches the state through {@link #of(StandInServer)}.
 */
public class CoreEndpoints {
    private static final Map<StandInServer, CoreEndpoints> INSTALLED =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final List<String> PAGE_TYPES =
            List.of("complaint_add", "complaint_list", "bind_phone", "change_password");
    // Colours of the click captcha's targets and their names, which make its text
    private static final Color[] CLICK_COLORS = {new Color(0xE53935), new Color(0x43A047), new Color(0x1E88E5)};
    private static final String[] CLICK_NAMES = {"红色方块", "绿色方块", "蓝色方块"};

    private static final class Release {
        final String packageName, version, updateInfo;
        final int versionCode;
        final byte[] apk;
        final boolean compel;
        final long dateline = System.currentTimeMillis() / 1000;
        final Map<String, byte[]> patches = new HashMap<>(); // versioncode patched from -> patch

        Release(String packageName, int versionCode, String version, byte[] apk, boolean compel, String updateInfo) {
            this.packageName = packageName;
            this.versionCode = versionCode;
            this.version = version;
            this.apk = apk;
            this.compel = compel;
            this.updateInfo = updateInfo;
        }
    }

    private static final class DelayedCoupon {
        final String uid, cid, gameKey;
        final int amount;
        final long readyAt;
        boolean taken;

        DelayedCoupon(String uid, String cid, String gameKey, int amount, long readyAt) {
            this.uid = uid;
            this.cid = cid;
            this.gameKey = gameKey;
            this.amount = amount;
            this.readyAt = readyAt;
        }
    }

    private final StandInServer server;
    private final Map<String, String> activationCodes = new HashMap<>();   // code -> uid that used it ("" unused)
    private final Map<String, Map<String, Object>> idInfos = new HashMap<>();  // uid -> id_info
    private final Map<String, Map<String, String>> personalInfos = new HashMap<>();
    private final Map<String, Integer> stopPop = new HashMap<>();
    private final Map<String, Release> releases = new HashMap<>();
    private final List<String[]> collected = new ArrayList<>();
    private final List<String> crashReports = new ArrayList<>();
    private final List<DelayedCoupon> coupons = new ArrayList<>();
    private final Map<String, String> captchas = new HashMap<>();       // captcha_id -> code
    private final Map<String, String> smsCodes = new HashMap<>();       // phone -> code
    // uid -> phone; read by the session check under the server's lock, so not under this one
    private final Map<String, String> boundPhones = new ConcurrentHashMap<>();
    private final Map<String, int[][]> clickCaptchas = new HashMap<>(); // captchaId -> points in order
    private final Map<String, String> slideAnswers = new HashMap<>();   // captchaId -> accepted v
    private final Map<String, String> tokens = new HashMap<>();         // captchaId -> token
    private final Map<String, Object> authTexts = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> authTips = new HashMap<>();
    private final List<String> authEvents = new ArrayList<>();
    private boolean pageBackup;

    private CoreEndpoints(StandInServer server) {
        this.server = server;
        authTexts.put("title", "实名认证");
        authTexts.put("tip_text", "根据国家相关规定，游戏用户需要进行实名认证。");
        authTexts.put("name_label", "姓名");
        authTexts.put("id_label", "身份证");
        authTexts.put("name_input", item("请输入真实姓名", "请输入身份证上的姓名"));
        authTexts.put("id_input", item("请输入身份证号码", "请输入18位身份证号码"));
        Map<String, Object> copyTip = item("如有疑问请联系客服QQ：800000000", "");
        copyTip.put("highlight_text", "客服");
        copyTip.put("copy_text", "800000000");
        authTexts.put("copy_tip", copyTip);
        authTexts.put("submit_button", item("提交", ""));
        authTexts.put("cancel_button", item("取消", ""));
    }

    /** Adds the core endpoints to the server. */
    public static void install(StandInServer server) {
        CoreEndpoints core = new CoreEndpoints(server);
        INSTALLED.put(server, core);
        server.route("/game/activation/use", core::activationUse);
        server.route("/user/realname", core::realName);
        server.route("/vip/info", core::vipInfo);
        server.route("/vip/info/set", core::vipInfoSet);
        server.route("/vip/stop_pop", core::vipStopPop);
        server.route("/oauth/page", core::pageUrl);
        server.route("/game/page", core::pageUrl);
        for (String type : PAGE_TYPES) {
            server.route("/web/" + type, core::webPage);
        }
        server.route("/gamebox/download", core::gameBoxDownload);
        server.route("/game/upgrade", core::upgradeCheck);
        server.route("/game/upgrade/apk", core::upgradeApk);
        server.route("/game/upgrade/patch", core::upgradePatch);
        server.route("/collect", core::collect);
        server.route("/report/crash", core::crashReport);
        server.route("/coupon/delayed", core::couponDelayed);
        server.route("/coupon/get", core::couponGet);
        server.route("/captcha", core::captcha);
        server.route("/phone/sms", core::phoneSms);
        server.route("/phone/validate", core::phoneValidate);
        server.route("/captcha/click", core::clickLoad);
        server.route("/captcha/click/check", core::clickCheck);
        server.route("/captcha/jigsaw", core::jigsawLoad);
        server.route("/captcha/jigsaw/check", core::jigsawCheck);
        server.route("/captcha/token/validate", core::tokenValidate);
        server.route("/realname/texts", core::authInfo);
        server.route("/realname/stats", core::authStats);
    }

    /** The core endpoints installed on the server, or null. */
    public static CoreEndpoints of(StandInServer server) {
        return INSTALLED.get(server);
    }

    // ---- state for tests

    /** A code the activation endpoint accepts once. */
    public synchronized void addActivationCode(String code) {
        activationCodes.put(code, "");
    }

    /** The uid that used the code, "" while unused, null for an unknown code. */
    public synchronized String activationCodeUser(String code) {
        return activationCodes.get(code);
    }

    /** The id_info stored by the real-name endpoint for the uid, or null. */
    public synchronized Map<String, Object> idInfo(String uid) {
        return idInfos.get(uid);
    }

    /** The close-alert state reported by the stop-pop endpoint for the uid, or null. */
    public synchronized Integer stopPopState(String uid) {
        return stopPop.get(uid);
    }

    /** Offers a new version of the game's APK to the upgrade check. */
    public synchronized void setRelease(String packageName, int versionCode, String version, byte[] apk,
                                        boolean compel, String updateInfo) {
        releases.put(packageName, new Release(packageName, versionCode, version, apk, compel, updateInfo));
    }

    /** Offers the package's release as a patch too, to devices at fromVersionCode: the diff of fromApk to it. */
    public synchronized void setPatch(String packageName, int fromVersionCode, byte[] fromApk) throws Exception {
        Release release = releases.get(packageName);
        ByteArrayOutputStream patch = new ByteArrayOutputStream();
        Diff.diff(fromApk, release.apk, patch);
        release.patches.put(String.valueOf(fromVersionCode), patch.toByteArray());
    }

    /** Every play-state report received, as {action, uid}. */
    public synchronized List<String[]> collected() {
        return new ArrayList<>(collected);
    }

    /** Every crash log received. */
    public synchronized List<String> crashReports() {
        return new ArrayList<>(crashReports);
    }

    /** Gives the user a coupon of the game (gameKey also signs the draw request) that can be drawn once delaySeconds have passed. */
    public synchronized void addDelayedCoupon(String uid, String cid, String gameKey, int amount, int delaySeconds) {
        coupons.add(new DelayedCoupon(uid, cid, gameKey, amount, System.currentTimeMillis() + delaySeconds * 1000L));
    }

    /** Whether the user has drawn the coupon. */
    public synchronized boolean couponTaken(String uid, String cid) {
        for (DelayedCoupon c : coupons) {
            if (c.uid.equals(uid) && c.cid.equals(cid)) return c.taken;
        }
        return false;
    }

    /** The code shown by the picture captcha, or null. */
    public synchronized String captchaAnswer(String captchaId) {
        return captchas.get(captchaId);
    }

    /** The last SMS code sent to the phone, or null. */
    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** The phone bound to the uid, or null. */
    public String boundPhone(String uid) {
        return boundPhones.get(uid);
    }

    /** The centres of the click captcha's targets, in the order its text names them. */
    public synchronized int[][] clickAnswer(String captchaId) {
        return clickCaptchas.get(captchaId);
    }

    /**
     * The slide answer is sent in a hidden encoding that this stand-in does not read: the test
     * names the value of "v" the check is to accept for the captcha.
     */
    public synchronized void expectSlideAnswer(String captchaId, String v) {
        slideAnswers.put(captchaId, v);
    }

    /** When true, the page-URL endpoints also give a backup URL. */
    public synchronized void setPageBackup(boolean backup) {
        pageBackup = backup;
    }

    /** Changes a text of the real-name dialog (e.g. "title"). */
    public synchronized void setAuthText(String key, Object value) {
        authTexts.put(key, value);
    }

    /** Attaches a tip to a real-name event; null removes it. */
    public synchronized void setAuthTip(String event, String title, String content, String primary, String secondary) {
        if (title == null) {
            authTips.remove(event);
            return;
        }
        Map<String, Object> tip = new LinkedHashMap<>();
        tip.put("title", title);
        tip.put("content", content);
        tip.put("primary_button", item(primary, ""));
        tip.put("secondary_button", item(secondary, ""));
        authTips.put(event, tip);
    }

    /** Every real-name event reported. */
    public synchronized List<String> authEvents() {
        return new ArrayList<>(authEvents);
    }

    // ---- helpers

    private static Map<String, Object> ok(Object code, Object result) {
        Map<String, Object> m = result(code, "ok");
        if (result != null) m.put("result", result);
        return m;
    }

    private static Map<String, Object> item(String text, String alternate) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("text", text);
        m.put("alternate_text", alternate);
        return m;
    }

    private static String digits(int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) s.append(RANDOM.nextInt(10));
        return s.toString();
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(data)) s.append(String.format("%02x", x & 0xff));
            return s.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static StandInServer.Response html(String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>"
                + title + "</h3>" + body + "</body></html>";
        return new StandInServer.Response(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The uid of the live session named by "state", or null. */
    private String sessionUid(StandInServer.Request r) {
        return server.liveUid(r.param("state"));
    }

    /** The uid in the device JSON, or "". */
    private static String deviceUid(StandInServer.Request r) {
        String uid = Json.readField(r.params.get("device"), "uid");
        return uid == null ? "" : uid;
    }

    private static String deviceField(StandInServer.Request r, String field) {
        String v = Json.readField(r.params.get("device"), field);
        return v == null ? "" : v;
    }

    /**
     * The signature of the SDK's signed requests: MD5 of the params sorted by name ("k=v" joined
     * by "&"), the URL and the game key.
     */
    private boolean signatureValid(StandInServer.Request r, String gameKey) {
        TreeMap<String, String> sorted = new TreeMap<>(r.params);
        sorted.remove("sign");
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            text.append(text.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        text.append(server.baseUrl()).append(r.path).append(gameKey);
        return md5(text.toString().getBytes(StandardCharsets.UTF_8)).equals(r.param("sign"));
    }

    private static boolean idNumberValid(String id) {
        if (!id.matches("\\d{17}[\\dXx]")) return false;
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        String checks = "10X98765432";
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (id.charAt(i) - '0') * weights[i];
        if (checks.charAt(sum % 11) != Character.toUpperCase(id.charAt(17))) return false;
        try {
            LocalDate.of(Integer.parseInt(id.substring(6, 10)), Integer.parseInt(id.substring(10, 12)),
                    Integer.parseInt(id.substring(12, 14)));
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    // ---- endpoints

    /** Game activation: a known unused code activates (once), for the session's user or else the device's. */
    private synchronized StandInServer.Response activationUse(StandInServer.Request r) {
        String code = r.param("action_code").trim();
        if (code.isEmpty()) return StandInServer.Response.json(result(10500, "激活码不能为空"));
        String user = activationCodes.get(code);
        if (user == null) return StandInServer.Response.json(result(10501, "激活码“" + code + "”无效"));
        if (!user.isEmpty()) return StandInServer.Response.json(result(10502, "激活码“" + code + "”已被使用"));
        String uid = sessionUid(r);
        activationCodes.put(code, uid == null ? deviceUid(r) : uid);
        return StandInServer.Response.json(ok(200, null));
    }

    /**
     * Real name: a live session, a Chinese name and a valid 18-digit ID number. idcard_state 3 for
     * an adult, 2 for a minor (0 and 4 count as not checked in the SDK).
     */
    private synchronized StandInServer.Response realName(StandInServer.Request r) {
        String uid = sessionUid(r);
        if (uid == null) return StandInServer.Response.json(result(10207, "请先登录"));
        String name = r.param("real_name").trim();
        String id = r.param("id_serial").trim();
        if (!name.matches("[\\u4e00-\\u9fa5]{2,15}")) return StandInServer.Response.json(result(10401, "姓名“" + name + "”不正确"));
        if (!idNumberValid(id)) return StandInServer.Response.json(result(10402, "身份证号码不正确"));
        LocalDate birth = LocalDate.of(Integer.parseInt(id.substring(6, 10)), Integer.parseInt(id.substring(10, 12)),
                Integer.parseInt(id.substring(12, 14)));
        boolean adult = !birth.plusYears(18).isAfter(LocalDate.now());
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("id_checked", true);
        info.put("id_checked_real", true);
        info.put("idcard_state", adult ? 3 : 2);
        idInfos.put(uid, info);
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("id_info", info);
        return StandInServer.Response.json(ok(200, res));
    }

    private synchronized StandInServer.Response vipInfo(StandInServer.Request r) {
        String uid = sessionUid(r);
        if (uid == null) return StandInServer.Response.json(result(10207, "请先登录"));
        Map<String, String> stored = personalInfos.getOrDefault(uid, Collections.emptyMap());
        Map<String, Object> res = new LinkedHashMap<>();
        for (String key : List.of("personal_realname", "personal_birthday", "personal_qq", "personal_phone")) {
            res.put(key, stored.getOrDefault(key, ""));
        }
        return StandInServer.Response.json(ok(200, res));
    }

    /** Stores the "personal_*" fields sent. */
    private synchronized StandInServer.Response vipInfoSet(StandInServer.Request r) {
        String uid = sessionUid(r);
        if (uid == null) return StandInServer.Response.json(result(10207, "请先登录"));
        Map<String, String> stored = personalInfos.computeIfAbsent(uid, k -> new HashMap<>());
        int n = 0;
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            if (e.getKey().startsWith("personal_")) {
                stored.put(e.getKey(), e.getValue());
                n++;
            }
        }
        if (n == 0) return StandInServer.Response.json(result(10403, "没有要保存的资料"));
        return StandInServer.Response.json(ok(200, null));
    }

    /** The SDK sends the close-alert state as "state"; the user is the device's uid. */
    private synchronized StandInServer.Response vipStopPop(StandInServer.Request r) {
        String uid = deviceUid(r);
        if (uid.isEmpty()) return StandInServer.Response.json(result(10207, "请先登录"));
        int state;
        try {
            state = Integer.parseInt(r.param("state"));
        } catch (NumberFormatException e) {
            return StandInServer.Response.json(result(10404, "状态不正确"));
        }
        stopPop.put(uid, state);
        return StandInServer.Response.json(ok(200, null));
    }

    /**
     * The URL of a web page of the given type (complaints, bind phone, change password):
     * /web/&lt;type&gt;/&lt;uid&gt;/&lt;top_bar&gt;, with no query of its own (the SDK appends one).
     */
    private synchronized StandInServer.Response pageUrl(StandInServer.Request r) {
        String type = r.param("type");
        if (!PAGE_TYPES.contains(type)) return StandInServer.Response.json(result(10405, "不支持的页面：" + type));
        String uid = sessionUid(r);
        String page = server.baseUrl() + "/web/" + type + "/" + URLEncoder.encode(uid == null ? deviceUid(r) : uid,
                StandardCharsets.UTF_8) + "/" + URLEncoder.encode(r.param("top_bar"), StandardCharsets.UTF_8);
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("url", page);
        res.put("url_backup", pageBackup ? page + "/backup" : "");
        return StandInServer.Response.json(ok(200, res));
    }

    /**
     * The web pages. The complaint page's button calls the SDK's script bridge
     * CommitComplaintsSuccess; the account pages link to "result=success", which the SDK watches.
     */
    private StandInServer.Response webPage(StandInServer.Request r) {
        String[] path = r.path.split("/");   // "", "web", type, uid, top_bar[, "backup"]
        String type = path[2];
        String uid = escape(path.length > 3 ? path[3] : "");
        if ("success".equals(r.param("result"))) {
            return html("完成", "<p>用户 " + uid + " 的操作已完成。</p>");
        }
        switch (type) {
            case "complaint_add":
                return html("投诉与反馈", "<p>用户 " + uid + "</p><textarea id=\"text\"></textarea>"
                        + "<button onclick=\"window.CommitComplaintsSuccess.onCommitted()\">提交</button>");
            case "complaint_list":
                return html("我的反馈", "<p>用户 " + uid + " 暂无反馈记录。</p>");
            case "bind_phone":
                return html("绑定手机", "<p>用户 " + uid + "</p><a href=\"/web/bind_phone/" + uid
                        + "?result=success\">绑定</a>");
            default:
                return html("修改密码", "<p>用户 " + uid + "</p><a href=\"/web/change_password/" + uid
                        + "?result=success\">修改</a>");
        }
    }

    private StandInServer.Response gameBoxDownload(StandInServer.Request r) {
        return html("下载游戏盒", "<p>请在浏览器中下载并安装游戏盒。</p>");
    }

    /**
     * Upgrade check: a release for the device's package newer than "versioncode" gives "200" and
     * the release, with a patch where the release has one from "versioncode"; otherwise "10501".
     * The SDK reads the code as text.
     */
    private synchronized StandInServer.Response upgradeCheck(StandInServer.Request r) {
        String pkg = deviceField(r, "package");
        int current;
        try {
            current = Integer.parseInt(r.param("versioncode"));
        } catch (NumberFormatException e) {
            return StandInServer.Response.json(result("10502", "versioncode 不正确"));
        }
        Release release = releases.get(pkg);
        if (release == null || release.versionCode <= current) {
            return StandInServer.Response.json(result("10501", "已是最新版本"));
        }
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("id", release.packageName + "-" + release.versionCode);
        res.put("packag", release.packageName);
        res.put("version", release.version);
        res.put("versioncode", release.versionCode);
        res.put("dateline", release.dateline);
        res.put("is_compel", release.compel ? 1 : 0);
        res.put("update_info", release.updateInfo);
        res.put("md5_file", md5(release.apk));
        res.put("size", String.format("%.2f", release.apk.length / (1024.0 * 1024.0)));
        res.put("size_byte", release.apk.length);
        res.put("downurl", server.baseUrl() + "/game/upgrade/apk?package="
                + URLEncoder.encode(release.packageName, StandardCharsets.UTF_8));
        byte[] patch = release.patches.get(String.valueOf(current));
        res.put("patch", patch == null ? "" : server.baseUrl() + "/game/upgrade/patch?package="
                + URLEncoder.encode(release.packageName, StandardCharsets.UTF_8) + "&from=" + current);
        res.put("patchSize", patch == null ? "" : String.format("%.2f", patch.length / (1024.0 * 1024.0)));
        res.put("patchMd5", patch == null ? "" : md5(patch));
        return StandInServer.Response.json(ok("200", res));
    }

    private synchronized StandInServer.Response upgradeApk(StandInServer.Request r) {
        Release release = releases.get(r.param("package"));
        if (release == null) return StandInServer.Response.json(404, result(404, "no release"));
        return new StandInServer.Response(200, "application/vnd.android.package-archive", release.apk);
    }

    private synchronized StandInServer.Response upgradePatch(StandInServer.Request r) {
        Release release = releases.get(r.param("package"));
        byte[] patch = release == null ? null : release.patches.get(r.param("from"));
        if (patch == null) return StandInServer.Response.json(404, result(404, "no patch"));
        return new StandInServer.Response(200, "application/octet-stream", patch);
    }

    private synchronized StandInServer.Response collect(StandInServer.Request r) {
        String action = r.param("action");
        if (action.isEmpty()) return StandInServer.Response.json(result(400, "action missing"));
        collected.add(new String[]{action, deviceUid(r)});
        return StandInServer.Response.json(ok(200, null));
    }

    private synchronized StandInServer.Response crashReport(StandInServer.Request r) {
        String text = new String(r.body, StandardCharsets.UTF_8);
        if (text.isEmpty()) return StandInServer.Response.json(result(400, "empty log"));
        crashReports.add(text);
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("id", crashReports.size());
        return StandInServer.Response.json(ok(200, res));
    }

    /** The user's delayed coupons not yet drawn, with the seconds left before each can be drawn. */
    private synchronized StandInServer.Response couponDelayed(StandInServer.Request r) {
        String gameKey = deviceField(r, "game_key");
        if (!signatureValid(r, gameKey)) return StandInServer.Response.json(result(10601, "签名错误"));
        String uid = sessionUid(r);
        if (uid == null) return StandInServer.Response.json(result(10207, "请先登录"));
        List<Object> list = delayedCoupons(uid, gameKey);
        if (list.isEmpty()) return StandInServer.Response.json(result(10602, "没有待领取的代金券"));
        return StandInServer.Response.json(ok(200, list));
    }

    /** The user's delayed coupons not yet drawn, as the SDK reads them (also for the coupon query). */
    public synchronized List<Object> delayedCoupons(String uid, String gameKey) {
        long now = System.currentTimeMillis();
        List<Object> list = new ArrayList<>();
        for (DelayedCoupon c : coupons) {
            if (!c.uid.equals(uid) || c.taken) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("game_key", c.gameKey);
            m.put("game_name", gameKey.equals(c.gameKey) ? "本游戏" : c.gameKey);
            m.put("coupon_cid", c.cid);
            m.put("coupon_amount", c.amount);
            m.put("coupon_took", 0);
            m.put("coupon_expired", c.readyAt / 1000 + 7 * 24 * 3600);
            m.put("coupon_limit", 0);
            m.put("coupon_locked", false);
            m.put("coupon_delay", Math.max(0, (c.readyAt - now + 999) / 1000));
            list.add(m);
        }
        return list;
    }

    /** Draws a delayed coupon once its delay has passed. */
    private synchronized StandInServer.Response couponGet(StandInServer.Request r) {
        String uid = r.param("uid");
        DelayedCoupon coupon = null;
        for (DelayedCoupon c : coupons) {
            if (c.uid.equals(uid) && c.cid.equals(r.param("cid"))) coupon = c;
        }
        String gameKey = coupon == null ? "" : coupon.gameKey;
        if (!signatureValid(r, gameKey)) return StandInServer.Response.json(result(10601, "签名错误"));
        if (coupon == null) return StandInServer.Response.json(result(10603, "代金券不存在"));
        if (coupon.taken) return StandInServer.Response.json(result(10604, "代金券已领取"));
        long left = (coupon.readyAt - System.currentTimeMillis() + 999) / 1000;
        if (left > 0) return StandInServer.Response.json(result(10605, "还需等待" + left + "秒才能领取"));
        coupon.taken = true;
        return StandInServer.Response.json(ok(200, null));
    }

    /** A picture captcha: four digits drawn as seven-segment figures. */
    private synchronized StandInServer.Response captcha(StandInServer.Request r) throws IOException {
        String code = digits(4);
        String id = hex(8);
        captchas.put(id, code);
        BufferedImage image = new BufferedImage(120, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xF5F5F5));
        g.fillRect(0, 0, 120, 48);
        g.setColor(new Color(0x263238));
        // segments a..g of each digit
        String[] segments = {"abcdef", "bc", "abdeg", "abcdg", "bcfg", "acdfg", "acdefg", "abc", "abcdefg", "abcdfg"};
        for (int i = 0; i < 4; i++) {
            int x = 10 + i * 27, y = 6;
            String on = segments[code.charAt(i) - '0'];
            if (on.indexOf('a') >= 0) g.fillRect(x + 3, y, 14, 3);
            if (on.indexOf('b') >= 0) g.fillRect(x + 17, y + 3, 3, 15);
            if (on.indexOf('c') >= 0) g.fillRect(x + 17, y + 21, 3, 15);
            if (on.indexOf('d') >= 0) g.fillRect(x + 3, y + 36, 14, 3);
            if (on.indexOf('e') >= 0) g.fillRect(x, y + 21, 3, 15);
            if (on.indexOf('f') >= 0) g.fillRect(x, y + 3, 3, 15);
            if (on.indexOf('g') >= 0) g.fillRect(x + 3, y + 18, 14, 3);
        }
        g.dispose();
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("captcha_id", id);
        res.put("image", png(image));
        return StandInServer.Response.json(ok(200, res));
    }

    /** Sends an SMS code to the phone once the picture captcha is answered (each captcha works once). */
    private synchronized StandInServer.Response phoneSms(StandInServer.Request r) {
        String expected = captchas.remove(r.param("captcha_id"));
        if (expected == null || !expected.equals(r.param("captcha_code").trim())) {
            return StandInServer.Response.json(result(10212, "图形验证码错误"));
        }
        String phone = r.param("phone").trim();
        if (!phone.matches("1\\d{10}")) return StandInServer.Response.json(result(10211, "手机号码“" + phone + "”不正确"));
        smsCodes.put(phone, digits(6));
        return StandInServer.Response.json(ok(200, null));
    }

    /** Checks the SMS code of the phone and binds the phone to the device's user. */
    private synchronized StandInServer.Response phoneValidate(StandInServer.Request r) {
        String phone = r.param("phone").trim();
        String expected = smsCodes.get(phone);
        if (expected == null || !expected.equals(r.param("sms_code").trim())) {
            return StandInServer.Response.json(result(10213, "短信验证码错误"));
        }
        smsCodes.remove(phone);
        String uid = deviceUid(r);
        if (!uid.isEmpty()) boundPhones.put(uid, phone);
        return StandInServer.Response.json(ok(200, null));
    }

    /** A click captcha: three coloured squares on a 544x306 picture, to be clicked in the order named. */
    private synchronized StandInServer.Response clickLoad(StandInServer.Request r) throws IOException {
        String id = hex(8);
        List<Integer> order = new ArrayList<>(List.of(0, 1, 2));
        Collections.shuffle(order, RANDOM);
        int[][] centres = new int[3][];
        BufferedImage image = new BufferedImage(544, 306, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xFAFAFA));
        g.fillRect(0, 0, 544, 306);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            int colour = order.get(i);
            int x = 40 + i * 170 + RANDOM.nextInt(60), y = 40 + RANDOM.nextInt(180);
            g.setColor(CLICK_COLORS[colour]);
            g.fillRect(x, y, 50, 50);
            centres[i] = new int[]{x + 25, y + 25};
        }
        g.dispose();
        // the text names the squares in a shuffled order; the answer follows the text
        List<Integer> asked = new ArrayList<>(List.of(0, 1, 2));
        Collections.shuffle(asked, RANDOM);
        int[][] answer = new int[3][];
        for (int i = 0; i < 3; i++) {
            int colour = asked.get(i);
            answer[i] = centres[order.indexOf(colour)];
            text.append(i == 0 ? "" : "、").append(CLICK_NAMES[colour]);
        }
        clickCaptchas.put(id, answer);
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("img", png(image));
        res.put("text", text.toString());
        res.put("captchaId", id);
        return StandInServer.Response.json(ok(100, res));
    }

    private synchronized StandInServer.Response clickCheck(StandInServer.Request r) {
        int[][] answer = clickCaptchas.remove(r.param("captchaId"));
        if (answer == null) return StandInServer.Response.json(result(10701, "验证码已失效，请刷新"));
        Matcher m = Pattern.compile("\"x\"\\s*:\\s*(-?\\d+)\\s*,\\s*\"y\"\\s*:\\s*(-?\\d+)").matcher(r.param("v"));
        List<int[]> points = new ArrayList<>();
        while (m.find()) points.add(new int[]{Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))});
        boolean passed = points.size() == answer.length;
        for (int i = 0; passed && i < answer.length; i++) {
            passed = Math.abs(points.get(i)[0] - answer[i][0]) <= 30 && Math.abs(points.get(i)[1] - answer[i][1]) <= 30;
        }
        if (!passed) return StandInServer.Response.json(result(10702, "点击位置不正确"));
        return issueToken(r.param("captchaId"));
    }

    /** A slide captcha: the background (top third of "img", with the gap) and the piece ("img2"). */
    private synchronized StandInServer.Response jigsawLoad(StandInServer.Request r) throws IOException {
        String id = hex(8);
        int gap = 150 + RANDOM.nextInt(300);
        BufferedImage image = new BufferedImage(544, 306 * 3, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x90CAF9));
        g.fillRect(0, 0, 544, 306 * 3);
        g.setColor(new Color(0x37474F));
        g.fillRect(gap, 120, 60, 60);
        g.dispose();
        BufferedImage piece = new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB);
        Graphics2D p = piece.createGraphics();
        p.setColor(new Color(0x1565C0));
        p.fillRect(0, 0, 60, 60);
        p.dispose();
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("img", png(image));
        res.put("img2", png(piece));
        res.put("captchaId", id);
        slideAnswers.remove(id);
        return StandInServer.Response.json(ok(100, res));
    }

    private synchronized StandInServer.Response jigsawCheck(StandInServer.Request r) {
        String id = r.param("captchaId");
        String expected = slideAnswers.remove(id);
        if (expected == null || !expected.equals(r.param("v"))) {
            return StandInServer.Response.json(result(10703, "拼图位置不正确"));
        }
        return issueToken(id);
    }

    private StandInServer.Response issueToken(String captchaId) {
        String token = hex(12);
        tokens.put(captchaId, token);
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("token", token);
        return StandInServer.Response.json(ok(100, res));
    }

    private synchronized StandInServer.Response tokenValidate(StandInServer.Request r) {
        String token = tokens.get(r.param("captcha_id"));
        if (token == null || !token.equals(r.param("v_token"))) {
            return StandInServer.Response.json(result(10704, "验证未通过"));
        }
        tokens.remove(r.param("captcha_id"));
        return StandInServer.Response.json(ok(200, null));
    }

    /** The texts of the real-name dialog. */
    private synchronized StandInServer.Response authInfo(StandInServer.Request r) {
        return StandInServer.Response.json(ok(200, new LinkedHashMap<>(authTexts)));
    }

    /** Records a real-name event and gives the tip attached to it, if any. */
    private synchronized StandInServer.Response authStats(StandInServer.Request r) {
        String event = r.param("event");
        if (event.isEmpty()) return StandInServer.Response.json(result(400, "event missing"));
        authEvents.add(event);
        Map<String, Object> res = new LinkedHashMap<>();
        Map<String, Object> tip = authTips.get(event);
        if (tip != null) res.put("tip", tip);
        return StandInServer.Response.json(ok(200, res));
    }
}
