// Stand-in for the pay part of the SDK's own server (the pay script sdk_pay_notify.php), which is not
// to be had; written for the tests and the example game.
package operate.stubserver;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;

/**
 * Answers /sdk_pay_notify.php?ac=... from orders kept in memory. Every order stays unpaid until a test's
 * own call to {@link #markPaid} pays it; the youbi exchange pays only from a balance a test set with
 * {@link #setBalance}. Actions:
 * <ul>
 * <li>order: creates an order (fields per channel: see {@link #createOrder});</li>
 * <li>exchange: youbi exchange, paid at once when the balance covers the amount;</li>
 * <li>amount: the youbi balance of a uid;</li>
 * <li>wocode: checks the code of the captcha SMS "sent" for a channel-80 order;</li>
 * <li>captcha / checkcap: the order captcha image and its check (asked for while
 * {@link #setRequireCaptcha} is on);</li>
 * <li>display: the state of one order;</li>
 * <li>webpay: the web page of a web-pay order.</li>
 * </ul>
 */
public class PayEndpoints {
    public static final String PATH = "/sdk_pay_notify.php";

    /** Keys of the "data" object sent with an idcard_* stat (the anti-addiction tip). */
    public static final String TIP_CONTENT = "content";
    public static final String TIP_SHOW_DETAIL = "show_detail";
    public static final String TIP_POST_URL = "post_url";
    public static final String TIP_FORUM_ID = "forum_id";
    public static final String TIP_BUTTON_TYPE = "button_type";
    public static final String TIP_POSITIVE_TEXT = "positive_text";
    public static final String TIP_NEGATIVE_TEXT = "negative_text";

    private static final Set<String> IDCARD_STATS = new HashSet<>(
            Arrays.asList("idcard_none", "idcard_less_8", "idcard_less_16", "idcard_less_18"));
    private static final Set<Integer> CHANNELS = new HashSet<>(Arrays.asList(
            0, 39, 54, 76, 77, 79, 80, 116, 117, 118, 126, 136, 149, 160, 161, 162, 163, 222));
    private static final Set<Integer> WEB_CHANNELS = new HashSet<>(Arrays.asList(
            54, 76, 126, 136, 149));
    private static final Set<Integer> CARD_CHANNELS = new HashSet<>(Arrays.asList(160, 161, 162, 163, 222));
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<StandInServer, PayEndpoints> INSTALLED =
            Collections.synchronizedMap(new WeakHashMap<StandInServer, PayEndpoints>());

    /** One order as the server keeps it. */
    public static final class Order {
        public final String id;
        public final int payType;
        public final String uid;
        public final String gameUnion;
        public final String mark;
        public final String money;
        public final String subject;
        public final Map<String, String> params;
        volatile boolean paid;
        volatile String smsCode;

        Order(String id, int payType, Map<String, String> params) {
            this.id = id;
            this.payType = payType;
            this.uid = value(params, "uid");
            this.gameUnion = value(params, "game_union");
            this.mark = value(params, "mark");
            this.money = value(params, "pay_money");
            this.subject = value(params, "subject");
            this.params = Collections.unmodifiableMap(new LinkedHashMap<>(params));
        }

        public boolean isPaid() {
            return paid;
        }
    }

    private final StandInServer server;
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, BigDecimal> balances = new HashMap<>();
    private int sequence;
    private boolean requireCaptcha;
    private boolean captchaPassed;
    private String captcha;
    private String idcardStat;
    private Map<String, Object> idcardTip;

    private PayEndpoints(StandInServer server) {
        this.server = server;
    }

    /** Adds the pay endpoints to the server. */
    public static void install(StandInServer server) {
        PayEndpoints pay = new PayEndpoints(server);
        INSTALLED.put(server, pay);
        server.route(PATH, pay::handle);
    }

    /** The pay endpoints installed on the server, for a test to read and change their state. */
    public static PayEndpoints of(StandInServer server) {
        PayEndpoints pay = INSTALLED.get(server);
        if (pay == null) throw new IllegalStateException("PayEndpoints.install was not called on this server");
        return pay;
    }

    /**
     * A pay_config for /game/config's result.pay_config: every channel the SDK knows, amounts 1-5000,
     * none under maintenance, no primary SMS channel.
     */
    public static Map<String, Object> defaultPayConfig() {
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("version", "1");
        config.put("currency_name", "元宝");
        config.put("currency_rate", 10);
        config.put("help_forums_url", "");
        config.put("pay_order_lifetime", 48);
        config.put("iab_available_version", -1);
        config.put("iab_download_url", "");
        config.put("switch_optimize_sms", 1);
        config.put("primary_sms", -1);
        Map<String, Object> channels = new LinkedHashMap<>();
        Object[][] table = {
                // id, rank, pay type, name
                {0, 1, 1, "游币"}, {77, 2, 1, "支付宝"}, {54, 3, 1, "微信"}, {39, 4, 1, "QQ钱包"},
                {149, 5, 1, "银行卡"}, {76, 6, 2, "充值卡"}, {126, 7, 2, "游戏卡"}, {136, 8, 2, "游戏卡"},
                {160, 9, 2, "点卡"}, {161, 10, 2, "点卡"}, {162, 11, 2, "点卡"}, {163, 12, 2, "点卡"},
                {222, 13, 2, "点卡"}, {79, 14, 3, "短信"}, {116, 15, 3, "话费"}, {117, 16, 3, "话费"},
                {118, 17, 3, "话费"}, {80, 18, 3, "短信验证码"},
        };
        for (Object[] row : table) {
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("sdk_rank", row[1]);
            c.put("sdk_pay_type", row[2]);
            c.put("sdk_name", row[3]);
            c.put("name", row[3]);
            c.put("shutdown", null);
            c.put("sdk_allow_money", "1-5000");
            c.put("ico_url", "");
            c.put("sdk_hand_money", "0");
            c.put("starttime", null);
            c.put("endtime", null);
            c.put("introduction", row[3] + "支付");
            c.put("intro", "使用" + row[3] + "完成支付");
            c.put("tip", 0);
            c.put("sdk_telphone", null);
            c.put("helpurl", "");
            c.put("sdk_finish_time", 15);
            c.put("sdk_unknow_err", "如已扣款，请稍后在充值记录中查看");
            c.put("stat", 0);
            channels.put(String.valueOf(row[0]), c);
        }
        config.put("pay_channels", channels);
        return config;
    }

    // ---- for tests

    /** Marks an order paid; false when there is no such order. */
    public synchronized boolean markPaid(String orderId) {
        Order order = orders.get(orderId);
        if (order == null) return false;
        order.paid = true;
        return true;
    }

    /** The order with the id, or null. */
    public synchronized Order order(String orderId) {
        return orders.get(orderId);
    }

    /** Every order so far, oldest first. */
    public synchronized List<Order> orders() {
        return new ArrayList<>(orders.values());
    }

    /** Sets the youbi balance of a uid (e.g. "12.00"). */
    public synchronized void setBalance(String uid, String amount) {
        balances.put(uid, new BigDecimal(amount));
    }

    /** The code of the captcha SMS of a channel-80 order, or null. */
    public synchronized String smsCode(String orderId) {
        Order order = orders.get(orderId);
        return order == null ? null : order.smsCode;
    }

    /** While on, orders and exchanges answer "request_unusual" until a captcha check passes. */
    public synchronized void setRequireCaptcha(boolean on) {
        requireCaptcha = on;
        captchaPassed = false;
    }

    /** The text of the last captcha image, or null. */
    public synchronized String lastCaptcha() {
        return captcha;
    }

    /**
     * Until cleared with null, orders and exchanges answer the given idcard_* stat with an
     * anti-addiction tip: its text, whether the "check detail" link shows (with the post URL and
     * forum id), and whether the real-name button shows (button type 2).
     */
    public synchronized void setIdcardStat(String stat, String content, String postUrl, int forumId,
                                           boolean realNameButton) {
        if (stat != null && !IDCARD_STATS.contains(stat)) throw new IllegalArgumentException(stat);
        idcardStat = stat;
        idcardTip = null;
        if (stat != null) {
            idcardTip = new LinkedHashMap<>();
            idcardTip.put(TIP_CONTENT, content);
            idcardTip.put(TIP_SHOW_DETAIL, postUrl != null && !postUrl.isEmpty());
            idcardTip.put(TIP_POST_URL, postUrl == null ? "" : postUrl);
            idcardTip.put(TIP_FORUM_ID, forumId);
            idcardTip.put(TIP_BUTTON_TYPE, realNameButton ? 2 : 1);
            idcardTip.put(TIP_POSITIVE_TEXT, "去实名认证");
            idcardTip.put(TIP_NEGATIVE_TEXT, "知道了");
        }
    }

    // ---- dispatch

    private synchronized StandInServer.Response handle(StandInServer.Request r) throws IOException {
        String ac = r.param("ac");
        switch (ac) {
            case "order":
                return createOrder(r);
            case "exchange":
                return exchange(r);
            case "amount":
                return amount(r);
            case "wocode":
                return checkSmsCode(r);
            case "captcha":
                return captchaImage();
            case "checkcap":
                return checkCaptcha(r);
            case "display":
                return display(r);
            case "webpay":
                return webPage(r);
            default:
                return error("unknown action: " + ac);
        }
    }

    /**
     * The stats that stop an order before it is made: missing fields, a paid order with the same mark,
     * the captcha gate and the idcard gate. Null when the order may go on.
     */
    private Map<String, Object> refusal(StandInServer.Request r) {
        if (r.param("uid").isEmpty()) return errorMap("uid missing");
        if (amountOf(r.param("pay_money")) == null) return errorMap("pay_money invalid: " + r.param("pay_money"));
        String mark = r.param("mark");
        if (!mark.isEmpty()) {
            for (Order o : orders.values()) {
                if (o.paid && o.uid.equals(r.param("uid")) && o.mark.equals(mark)) {
                    Map<String, Object> m = stat("mark_repeat");
                    m.put("msg", "订单号 " + mark + " 已支付");
                    return m;
                }
            }
        }
        if (requireCaptcha && !captchaPassed) {
            Map<String, Object> m = stat("request_unusual");
            m.put("msg", "请输入验证码");
            return m;
        }
        if (idcardStat != null) {
            Map<String, Object> m = stat(idcardStat);
            m.put("msg", "根据防沉迷规定，暂时无法充值");
            m.put("data", new LinkedHashMap<>(idcardTip));
            return m;
        }
        return null;
    }

    /**
     * Creates an unpaid order. Every answer carries "order" (20 characters); per channel it also carries:
     * 77 "params" and "sign"; 39 "url" (mqqapi:); 79 "phone_num" and "order_msg"; 80 "code" 200 (the
     * captcha SMS is "sent", see {@link #smsCode}); 116-118 "merid", "appid", "payid", "codeType";
     * web channels "url" (the webpay page). A game-card order (160-163, 222) needs its card's "serial" and
     * "password", kept with the order's params.
     */
    private StandInServer.Response createOrder(StandInServer.Request r) {
        int payType;
        try {
            payType = Integer.parseInt(r.param("pay_type"));
        } catch (NumberFormatException e) {
            return error("pay_type invalid: " + r.param("pay_type"));
        }
        if (!CHANNELS.contains(payType)) return error("pay_type unknown: " + payType);
        if (CARD_CHANNELS.contains(payType) && (r.param("serial").isEmpty() || r.param("password").isEmpty())) {
            return error("卡号和密码不能为空");
        }
        Map<String, Object> refused = refusal(r);
        if (refused != null) return StandInServer.Response.json(refused);

        Order order = newOrder(payType, r.params);
        Map<String, Object> answer = stat("success");
        answer.put("order", order.id);
        if (payType == 77) {
            String params = "out_trade_no=\"" + order.id + "\"&subject=\"" + order.subject
                    + "\"&body=\"" + r.param("body") + "\"&total_fee=\"" + order.money + "\"";
            answer.put("params", params);
            answer.put("sign", sha256(params));
        } else if (payType == 39) {
            answer.put("url", "mqqapi://wallet/pay?porder=" + order.id + "&amount=" + order.money);
        } else if (payType == 79) {
            answer.put("phone_num", "1065" + order.id.substring(order.id.length() - 6));
            answer.put("order_msg", "PAY" + order.id);
        } else if (payType == 80) {
            order.smsCode = String.format("%06d", RANDOM.nextInt(1000000));
            answer.put("code", 200);
        } else if (payType >= 116 && payType <= 118) {
            answer.put("merid", "M" + payType);
            answer.put("appid", order.gameUnion);
            answer.put("payid", order.id);
            answer.put("codeType", "1");
        } else if (WEB_CHANNELS.contains(payType)) {
            answer.put("url", server.baseUrl() + PATH + "?ac=webpay&porder=" + order.id);
        }
        return StandInServer.Response.json(answer);
    }

    /** Youbi exchange: paid at once when the balance covers pay_money, else order_stat 0 with a msg. */
    private StandInServer.Response exchange(StandInServer.Request r) {
        Map<String, Object> refused = refusal(r);
        if (refused != null) return StandInServer.Response.json(refused);
        BigDecimal money = amountOf(r.param("pay_money"));
        Order order = newOrder(0, r.params);
        BigDecimal balance = balanceOf(order.uid);
        Map<String, Object> answer = stat("success");
        answer.put("order", order.id);
        if (balance.compareTo(money) >= 0) {
            balances.put(order.uid, balance.subtract(money));
            order.paid = true;
            answer.put("order_stat", "1");
            answer.put("ordernum", order.id);
        } else {
            answer.put("order_stat", "0");
            answer.put("msg", "游币余额不足（余额 " + balance.setScale(2, RoundingMode.HALF_UP) + "，需要 " + money.setScale(2, RoundingMode.HALF_UP) + "）");
        }
        return StandInServer.Response.json(answer);
    }

    private StandInServer.Response amount(StandInServer.Request r) {
        if (r.param("uid").isEmpty()) return error("uid missing");
        Map<String, Object> amount = new LinkedHashMap<>();
        amount.put("u_avallable_amount", balanceOf(r.param("uid")).setScale(2, RoundingMode.HALF_UP).toPlainString());
        Map<String, Object> answer = stat("success");
        answer.put("amount", amount);
        return StandInServer.Response.json(answer);
    }

    /** Captcha SMS check of a channel-80 order; a wrong code answers code 110120. The order stays unpaid. */
    private StandInServer.Response checkSmsCode(StandInServer.Request r) {
        Order order = orders.get(r.param("order"));
        if (order == null || order.smsCode == null || !order.uid.equals(r.param("uid"))) {
            Map<String, Object> m = stat("error");
            m.put("code", 1);
            m.put("error_msg", "订单不存在：" + r.param("order"));
            return StandInServer.Response.json(m);
        }
        if (!order.smsCode.equals(r.param("code"))) {
            Map<String, Object> m = stat("error");
            m.put("code", 110120);
            m.put("error_msg", "验证码错误");
            return StandInServer.Response.json(m);
        }
        return StandInServer.Response.json(stat("success"));
    }

    /** A PNG of a new 4-digit captcha; it replaces the last one. */
    private StandInServer.Response captchaImage() throws IOException {
        captcha = String.format("%04d", RANDOM.nextInt(10000));
        BufferedImage image = new BufferedImage(80, 32, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 80, 32);
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 22));
        g.drawString(captcha, 10, 24);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new StandInServer.Response(200, "image/png", out.toByteArray());
    }

    private StandInServer.Response checkCaptcha(StandInServer.Request r) {
        if (captcha != null && captcha.equals(r.param("captcha"))) {
            captchaPassed = true;
            captcha = null;
            return StandInServer.Response.json(stat("success"));
        }
        Map<String, Object> m = stat("error");
        m.put("msg", "验证码错误");
        return StandInServer.Response.json(m);
    }

    /** State of one order: paid gives order_stat "1" and upstat 1, unpaid "0" and 0. */
    private StandInServer.Response display(StandInServer.Request r) {
        Order order = orders.get(r.param("porder"));
        if (order == null) return error("订单不存在：" + r.param("porder"));
        Map<String, Object> answer = stat("success");
        answer.put("porder", order.id);
        answer.put("order_stat", order.paid ? "1" : "0");
        answer.put("upstat", order.paid ? 1 : 0);
        answer.put("pay_money", order.money);
        return StandInServer.Response.json(answer);
    }

    /** The web page of a web-pay order: its id, amount and state; nothing on it pays. */
    private StandInServer.Response webPage(StandInServer.Request r) {
        Order order = orders.get(r.param("porder"));
        String body = order == null
                ? "<html><body><p>订单不存在</p></body></html>"
                : "<html><head><meta charset=\"utf-8\"></head><body><p>订单 " + escape(order.id) + "</p><p>金额 "
                + escape(order.money) + " 元</p><p>" + (order.paid ? "已支付" : "未支付") + "</p></body></html>";
        return new StandInServer.Response(order == null ? 404 : 200, "text/html; charset=utf-8",
                body.getBytes(StandardCharsets.UTF_8));
    }

    // ---- helpers

    private Order newOrder(int payType, Map<String, String> params) {
        String id = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())
                + String.format("%06d", ++sequence);
        Order order = new Order(id, payType, params);
        orders.put(id, order);
        return order;
    }

    private BigDecimal balanceOf(String uid) {
        BigDecimal b = balances.get(uid);
        return b == null ? BigDecimal.ZERO : b;
    }

    private static BigDecimal amountOf(String text) {
        try {
            BigDecimal v = new BigDecimal(text.trim());
            return v.signum() > 0 ? v : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Map<String, Object> stat(String stat) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("stat", stat);
        return m;
    }

    private static Map<String, Object> errorMap(String msg) {
        Map<String, Object> m = stat("error");
        m.put("msg", msg);
        return m;
    }

    private static StandInServer.Response error(String msg) {
        return StandInServer.Response.json(errorMap(msg));
    }

    private static String value(Map<String, String> params, String key) {
        String v = params.get(key);
        return v == null ? "" : v;
    }

    private static String sha256(String text) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder s = new StringBuilder();
            for (byte b : d) s.append(String.format("%02x", b & 0xff));
            return s.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
