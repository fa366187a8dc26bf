// Stand-in for the coupon part of the SDK's own server used by the recharge pages, which is not to
// be had; written for the tests and the example game. Answers are computed from the request and a
// small in-memory state.
package operate.stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;

/**
 * The coupon endpoints of a recharge (the pay-order ones are {@link PayEndpoints}):
 * <ul>
 * <li>/coupon/query (state, device, money) → code 200 with result.coupon_list (every unused coupon
 * of the signed-in user, any game: the SDK itself tells which fit; left out when there is none) and
 * result.coupon_delay (the user's delayed coupons not yet drawn, see {@link CoreEndpoints}), or 10701
 * when both are empty;
 * result.coupon_url is the "how to get coupons" page; 10207 without a live session;</li>
 * <li>/coupon/lock (signed: state, device, pay_mark, pay_money, coupon_id, coupon_payoff) → 200 and
 * the coupon locked for that pay mark, or a code and message saying why not;</li>
 * <li>/coupon/unlock (signed, the same plus pay_state: 0 paid, 3 pending, 2 cancelled, 1 failed) →
 * 200; a paid order uses the coupon up, a pending one keeps it locked, the others free it;</li>
 * <li>/coupon/howto → the "how to get coupons" page.</li>
 * </ul>
 * Signed requests carry "sign" = MD5 of the other params sorted by name ("k=v" joined by "&amp;"), the
 * URL and the game key of the device JSON. A test gives coupons with {@link #addCoupon} and reads
 * them through {@link #of(StandInServer)}.
 */
public final class RechargeEndpoints {
    public static final String QUERY_PATH = "/coupon/query";
    public static final String LOCK_PATH = "/coupon/lock";
    public static final String UNLOCK_PATH = "/coupon/unlock";
    public static final String HOWTO_PATH = "/coupon/howto";

    private static final Map<StandInServer, RechargeEndpoints> INSTALLED =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** One coupon as the server keeps it. */
    public static final class Coupon {
        public final String id, cid, uid, gameKey, gameName;
        public final int amount, limit;
        public final long took, expired;
        String lockMark;
        boolean used;
        int lastPayState = -1;

        Coupon(String id, String cid, String uid, String gameKey, String gameName, int amount, int limit,
               long took, long expired) {
            this.id = id;
            this.cid = cid;
            this.uid = uid;
            this.gameKey = gameKey;
            this.gameName = gameName;
            this.amount = amount;
            this.limit = limit;
            this.took = took;
            this.expired = expired;
        }

        public synchronized boolean isLocked() {
            return lockMark != null;
        }

        public synchronized boolean isUsed() {
            return used;
        }

        /** The pay_state of the last unlock, or -1. */
        public synchronized int lastPayState() {
            return lastPayState;
        }
    }

    private final StandInServer server;
    private final Map<String, Coupon> coupons = new LinkedHashMap<>();
    private int sequence;

    private RechargeEndpoints(StandInServer server) {
        this.server = server;
    }

    /** Adds the endpoints, with no coupons, to the server. */
    public static void install(StandInServer server) {
        RechargeEndpoints endpoints = new RechargeEndpoints(server);
        server.route(QUERY_PATH, endpoints::query);
        server.route(LOCK_PATH, endpoints::lock);
        server.route(UNLOCK_PATH, endpoints::unlock);
        server.route(HOWTO_PATH, endpoints::howTo);
        INSTALLED.put(server, endpoints);
    }

    /** The state installed on the server. */
    public static RechargeEndpoints of(StandInServer server) {
        RechargeEndpoints endpoints = INSTALLED.get(server);
        if (endpoints == null) throw new IllegalStateException("RechargeEndpoints.install was not called on this server");
        return endpoints;
    }

    // ---- for tests

    /**
     * Gives the user a coupon of the game worth amount yuan, usable from a pay amount of limit yuan
     * (-1: any), valid for validSeconds from now (negative: already expired). Returns its coupon_id.
     */
    public synchronized String addCoupon(String uid, String gameKey, String gameName, int amount, int limit,
                                         long validSeconds) {
        long now = System.currentTimeMillis() / 1000;
        sequence++;
        String id = String.valueOf(5000 + sequence);
        String cid = "CP" + String.format("%08d", sequence);
        coupons.put(id, new Coupon(id, cid, uid, gameKey, gameName, amount, limit, now, now + validSeconds));
        return id;
    }

    /** The coupon with the coupon_id, or null. */
    public synchronized Coupon coupon(String id) {
        return coupons.get(id);
    }

    // ---- endpoints

    private synchronized StandInServer.Response query(StandInServer.Request r) {
        String uid = server.liveUid(r.param("state"));
        if (uid == null) return StandInServer.Response.json(result(10207, "未登录", null));
        List<Object> list = new ArrayList<>();
        for (Coupon c : coupons.values()) {
            if (c.uid.equals(uid) && !c.isUsed()) list.add(fieldsOf(c));
        }
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("coupon_url", server.baseUrl() + HOWTO_PATH);
        if (!list.isEmpty()) res.put("coupon_list", list);
        List<Object> delayed = CoreEndpoints.of(server).delayedCoupons(uid, gameKeyOf(r));
        res.put("coupon_delay", delayed);
        return StandInServer.Response.json(list.isEmpty() && delayed.isEmpty()
                ? result(10701, "没有优惠券", res)
                : result(200, "ok", res));
    }

    private synchronized StandInServer.Response lock(StandInServer.Request r) {
        String refused = refusal(r);
        if (refused != null) return StandInServer.Response.json(result(10801, refused, null));
        Coupon c = coupons.get(r.param("coupon_id"));
        synchronized (c) {
            if (c.lockMark != null) return StandInServer.Response.json(result(10804, "优惠券已被锁定", null));
            if (c.expired <= System.currentTimeMillis() / 1000)
                return StandInServer.Response.json(result(10805, "优惠券已过期", null));
            if (!c.gameKey.equals(gameKeyOf(r)))
                return StandInServer.Response.json(result(10806, "该优惠券不能在本游戏使用", null));
            double money = number(r.param("pay_money"));
            if (Double.isNaN(money) || (c.limit > 0 && money < c.limit))
                return StandInServer.Response.json(result(10807, "支付金额未满" + c.limit + "元，不能使用该优惠券", null));
            if (!String.valueOf(c.amount).equals(r.param("coupon_payoff")))
                return StandInServer.Response.json(result(10808, "优惠券金额不符", null));
            if (r.param("pay_mark").isEmpty())
                return StandInServer.Response.json(result(10809, "缺少订单标识", null));
            c.lockMark = r.param("pay_mark");
        }
        return StandInServer.Response.json(result(200, "ok", null));
    }

    private synchronized StandInServer.Response unlock(StandInServer.Request r) {
        String refused = refusal(r);
        if (refused != null) return StandInServer.Response.json(result(10801, refused, null));
        Coupon c = coupons.get(r.param("coupon_id"));
        int payState;
        try {
            payState = Integer.parseInt(r.param("pay_state"));
        } catch (NumberFormatException e) {
            return StandInServer.Response.json(result(10810, "pay_state 无效", null));
        }
        synchronized (c) {
            if (c.lockMark == null || !c.lockMark.equals(r.param("pay_mark")))
                return StandInServer.Response.json(result(10811, "优惠券未被该订单锁定", null));
            c.lastPayState = payState;
            if (payState == 0) {
                c.used = true;
                c.lockMark = null;
            } else if (payState != 3) {
                c.lockMark = null;
            }
        }
        return StandInServer.Response.json(result(200, "ok", null));
    }

    private StandInServer.Response howTo(StandInServer.Request r) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>如何获得优惠券</title></head><body>"
                + "<h3>如何获得优惠券</h3><p>参与游戏活动、完成任务即可获得优惠券，领取后在充值时选择使用。</p></body></html>";
        return new StandInServer.Response(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    // ---- helpers

    /** Why a lock or unlock is refused before its coupon is looked at, or null. */
    private String refusal(StandInServer.Request r) {
        if (!signatureValid(r)) return "签名错误";
        String uid = server.liveUid(r.param("state"));
        if (uid == null) return "未登录";
        Coupon c = coupons.get(r.param("coupon_id"));
        if (c == null || !c.uid.equals(uid) || c.isUsed()) return "优惠券不存在";
        return null;
    }

    private boolean signatureValid(StandInServer.Request r) {
        TreeMap<String, String> sorted = new TreeMap<>(r.params);
        sorted.remove("sign");
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            text.append(text.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        text.append(server.baseUrl()).append(r.path).append(gameKeyOf(r));
        return md5(text.toString()).equals(r.param("sign"));
    }

    private static String gameKeyOf(StandInServer.Request r) {
        String key = Json.readField(r.params.get("device"), "game_key");
        return key == null ? "" : key;
    }

    private static Map<String, Object> fieldsOf(Coupon c) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("coupon_id", c.id);
        m.put("coupon_cid", c.cid);
        m.put("game_key", c.gameKey);
        m.put("game_name", c.gameName);
        m.put("coupon_amount", c.amount);
        m.put("coupon_limit", c.limit);
        m.put("coupon_took", c.took);
        m.put("coupon_expired", c.expired);
        m.put("coupon_locked", c.isLocked());
        m.put("coupon_delay", 0);
        return m;
    }

    private static Map<String, Object> result(int code, String message, Object result) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("message", message);
        if (result != null) m.put("result", result);
        return m;
    }

    private static double number(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static String md5(String text) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                s.append(String.format("%02x", x & 0xff));
            }
            return s.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
