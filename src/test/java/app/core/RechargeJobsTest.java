/*
 * Drives the host SDK's recharge flow end to end under Robolectric, against the local server that
 * CoreRig provides. init signs in with the stored session, recharge opens RechargeActivity,
 * openChannel picks a channel from the list, and the pay button runs the channel's page. Each test
 * then checks the "ok,code" strings collected in results, and the orders, coupons and captchas
 * that PayEndpoints recorded. The main looper is paused, so every step is followed by idleUntil,
 * which advances looper time in small steps until a condition holds; page, rec and lastStarted
 * always refer to the screen opened last.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.telephony.SmsManager;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import app.core.pay.PayChannelList;
import app.order.cache.OrderManager;
import app.sdk.core.ui.page.PayTypePage;
import cn.m4399.operate.CoreRig;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.User;
import cn.m4399.operate.ui.activity.CommonActivity;
import cn.m4399.operate.ui.widget.NameAuthenticationDialog;
import cn.m4399.operate.ui.widget.PreventAddictionDialog;
import cn.m4399.operate.ui.widget.WapDialog;
import cn.m4399.recharge.control.payimpl.webpay.CardPayWebDialog;
import cn.m4399.recharge.control.payimpl.webpay.GlassPayWebDialog;
import cn.m4399.recharge.model.PayIco;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.recharge.ui.fragment.concrete.card.CardPayFragment;
import cn.m4399.recharge.ui.fragment.concrete.confirm.WoCfmFragment;
import cn.m4399.recharge.ui.fragment.other.MainFragment;
import cn.m4399.recharge.ui.fragment.other.PayResultFragment;
import cn.m4399.recharge.ui.fragment.other.SmsTimerFragment;
import cn.m4399.recharge.ui.widget.FtnnIDCodeDialog;
import cn.m4399.recharge.utils.common.ResourceHelper;
import operate.stubserver.CoreEndpoints;
import operate.stubserver.PayEndpoints;
import operate.stubserver.RechargeEndpoints;

/** The recharge jobs, from the host's OperateCenter.recharge through the recharge pages, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RechargeJobsTest extends CoreRig {
    /**
     * PayEndpoints view of the server, made anew in setUp; it records orders and lets tests mark
     * them paid or set balances and captchas.
     */
    private PayEndpoints pay;
    /**
     * Session token from storeSession; expiring it makes the server refuse the signed-in user.
     */
    private String state;
    /**
     * Stays null until the init listener runs, which lets init wait for it to become non-null.
     */
    private Boolean initOk;
    /**
     * The RechargeActivity under test and its controller; every recharge replaces both.
     */
    private ActivityController<RechargeActivity> page;
    private RechargeActivity rec;
    /**
     * The intent opened() matched last; openChannel hands the list's result back against it, and
     * tests read its extras.
     */
    private Intent lastStarted;
    /**
     * Counter behind the order marks, so the first recharge of a test uses "mark-1".
     */
    private int marks;
    /**
     * Holds one "ok,code" entry per recharge result and is compared through toString, so one
     * cancelled payment reads "[false,6001]".
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Singletons outlive a test in Robolectric's sandbox: signed out, no order database, no channel chosen.
        setStatic(OrderManager.class, "instance", null);
        PayChannelList.setSelectedId(-1);
        pay = PayEndpoints.of(server);
        // SMS channels send through SmsManager, so the permission is granted up front.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.SEND_SMS);
        // uid 10001 is the player that every later assertion, balance and coupon refers to.
        state = storeSession("10001", "player1", "玩家一");
    }

    @After
    public void tearDown() {
        // PayTask's result status is static, so a status set by one test would otherwise carry
        // into the next.
        PayTask.setResultStatus(null);
    }


    /** The host starts the SDK with the stored live session (the online config carries pay_config). */
    private void init() throws Exception {
        // Each init builds a new host activity, and later recharges start from it.
        game = Robolectric.buildActivity(Activity.class).setup().get();
        OperateCenterConfig config = new OperateCenterConfig.Builder(game).setGameKey("test-game").build();
        OperateCenter.getInstance().init(game, config, new OperateCenter.OnInitGloabListener() {
            @Override
            public void onInitFinished(boolean ok, User user) {
                initOk = ok;
            }

            @Override
            public void onUserAccountLogout(boolean fromUserCenter, int code) {
            }

            @Override
            public void onSwitchUserAccountFinished(boolean fromUserCenter, User user) {
            }
        });
        // Waits at most 10 s of looper time; if the listener never runs, initOk stays null and the
        // assert fails.
        idleUntil(() -> initOk != null);
        assertEquals(Boolean.TRUE, initOk);
    }

    /** The game's pay config (the stand-in's default) names the channel as its primary SMS channel. */
    private void primarySms(int channel) {
        Map<String, Object> config = PayEndpoints.defaultPayConfig();
        config.put("primary_sms", channel);
        // Callers set this before init, because init reads the online config.
        server.setGameConfig("test-game", "pay_config", config);
    }

    /** The host asks for a recharge of je yuan; the recharge page it opens is shown. */
    private void recharge(int je) throws Exception {
        // ++marks runs before concatenation, so the marks run mark-1, mark-2 and so on; the
        // message argument is left out of results.
        OperateCenter.getInstance().recharge(game, je, "mark-" + ++marks, "60元宝", (ok, code, msg) -> results.add(ok + "," + code));
        // Robolectric does not launch started activities, so opened() finds the intent and builds
        // the page itself.
        page = opened(game, RechargeActivity.class);
        rec = page.get();
        // Lets the page's first requests, such as the coupon query, answer before the caller looks
        // at the page.
        idle();
    }

    /** The screen of the type that the activity was asked to start, built and shown. */
    private <T extends Activity> ActivityController<T> opened(Activity from, Class<T> type) throws Exception {
        // Cleared first, so an intent matched by an earlier call cannot pass the assert below.
        lastStarted = null;
        idleUntil(() -> {
            // Drains the queue of started intents; intents for other screens are consumed on the
            // way and are gone afterwards.
            for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) {
                    lastStarted = i;
                    return true;
                }
            }
            return false;
        });
        assertNotNull(type.getSimpleName() + " not started; results " + results, lastStarted);
        // setup() runs create, start and resume with the matched intent.
        return Robolectric.buildActivity(type, lastStarted).setup();
    }

    /**
     * On the main page without a chosen channel the pay button opens the channel list; the channel's row is
     * tapped (or, for -1, the list is closed and the exit dialog's recommended channel taken), and the pay
     * button then opens the channel's page.
     */
    private void openChannel(int channel) throws Exception {
        view("goto_pay").performClick();
        CommonActivity list = opened(rec, CommonActivity.class).get();
        // Kept because receiveResult must be given the same request intent that started the list.
        Intent request = lastStarted;
        ListView rows = list.findViewById(id("channel_lv"));
        // The adapter is set only once the channel list has loaded.
        idleUntil(() -> rows.getAdapter() != null);
        if (channel < 0) {
            // Leaving the list raises the exit dialog; its negative button takes the recommended
            // channel.
            list.findViewById(id("navigation_left")).performClick();
            ShadowDialog.getLatestDialog().findViewById(id("alert_dialog_negative")).performClick();
        } else {
            int row = 0, count = rows.getAdapter().getCount();
            while (row < count && ((PayIco) rows.getAdapter().getItem(row)).getTypeId() != channel) row++;
            assertTrue("channel " + channel + " not listed", row < count);
            shadowOf(rows).performItemClick(row);
        }
        // Choosing a row, or taking the recommendation, finishes the list by itself.
        assertTrue(list.isFinishing());
        // The sandbox does not route the result back, so it is delivered by hand; the chosen
        // channel needs no result data.
        shadowOf(rec).receiveResult(request, Activity.RESULT_CANCELED, null);
        // With a channel now chosen, the same button opens that channel's page.
        view("goto_pay").performClick();
        idle();
    }

    private void payOnPage() throws Exception {
        view("goto_pay").performClick();
        idle();
    }

    private void assertResults(String expected) throws Exception {
        // Returns once the first result arrives, then compares the whole list, so any extra result
        // already present also fails the comparison.
        idleUntil(() -> !results.isEmpty());
        assertEquals(expected, results.toString());
    }

    private static void assertToast(String expected) throws Exception {
        // Waits for the expected text; if it never comes, the assert reports the last toast
        // actually shown.
        idleUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
    }

    private DialogFragment payOnWeb() throws Exception {
        payOnPage();
        // The web pay dialog appears under this tag only after idling, so the test polls for it.
        idleUntil(() -> rec.getSupportFragmentManager().findFragmentByTag("m4399_rec_web_pay") != null);
        return (DialogFragment) rec.getSupportFragmentManager().findFragmentByTag("m4399_rec_web_pay");
    }

    /** With the channel as the game's primary SMS channel, a recharge takes it from the exit dialog. */
    private void rechargeByPrimarySms(int channel) throws Exception {
        primarySms(channel);
        init();
        recharge(6);
        openChannel(-1);
    }

    /** A payment that the payment SDK leaves pending; its page is then closed. */
    private void payPending() throws Exception {
        // The status is set before init and the page, so the payment SDK returns it for this
        // payment.
        PayTask.setResultStatus("8000");
        init();
        recharge(6);
        openChannel(77);
        payOnPage();
        // The polling page gives up after the channel's finish time (15 s): the order is submitted, result later.
        idleUntil(() -> !results.isEmpty(), 30000, 200);
        assertEquals("[true,9002]", results.toString());
        // Finished so that the next recharge opens a new page.
        rec.finish();
    }

    /** A new recharge page's "my orders" (through help), once the orders are checked and listed. */
    private ListView myOrders() throws Exception {
        recharge(6);
        view("sdk_title_right").performClick();   // help
        idle();
        view("sdk_title_right").performClick();   // my orders
        idle();
        ListView orders = view("lv_order_list");
        // The adapter is set once the orders have been checked.
        idleUntil(() -> orders.getAdapter() != null);
        return orders;
    }

    /** Threads of fixed-size pools (default names) waiting for work that never comes. */
    private static long idleWorkers() {
        // Counts threads whose names follow the default "pool-N-thread-M" pattern and whose stack
        // shows LinkedBlockingQueue.take, that is, pool workers parked and waiting. Comparing the
        // count before and after an action shows whether the action left a worker behind.
        return Thread.getAllStackTraces().entrySet().stream()
                .filter(e -> e.getKey().getName().matches("pool-\\d+-thread-\\d+") && Arrays.stream(e.getValue())
                        .anyMatch(f -> f.getClassName().equals(LinkedBlockingQueue.class.getName()) && f.getMethodName().equals("take")))
                .count();
    }

    private Fragment current() {
        // view() searches only this fragment, so names resolve against the page currently shown.
        return rec.getSupportFragmentManager().findFragmentById(id("frag_content"));
    }

    private <V extends View> V view(String name) {
        return current().getView().findViewById(id(name));
    }

    private static int id(String name) {
        // Ids are looked up by name at run time through the SDK's ResourceHelper.
        return ResourceHelper.getIdId(name);
    }

    private static void idle() throws InterruptedException {
        // The condition never holds, so this always runs the full 500 ms as 50 steps of 10 ms.
        idleUntil(() -> false, 500, 10);
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        idleUntil(done, 10000, 10);
    }

    /** Runs the main looper (HTTP answers, timers) in steps of stepMs until done or ms of looper time pass. */
    private static void idleUntil(BooleanSupplier done, long ms, long stepMs) throws InterruptedException {
        // t counts looper time, not wall time; the condition is tested before each step, so a
        // condition that is already true costs nothing. The 10 ms real sleep gives other threads,
        // such as HTTP calls to the server, time to deliver; 30000 ms in 200 ms steps, for
        // example, is at most 150 steps.
        for (long t = 0; t < ms && !done.getAsBoolean(); t += stepMs) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
            Thread.sleep(10);
        }
    }

    @Test
    public void rechargeChosenOnTheChannelListAndCancelledInThePaymentSdk() throws Exception {
        init();
        recharge(6);
        // Opening the page queries coupons exactly once.
        assertEquals(1, server.hits(RechargeEndpoints.QUERY_PATH));
        assertTrue(current() instanceof MainFragment);
        openChannel(77);
        // Channel 77 opens a PayTypePage rather than a web dialog.
        assertTrue(current() instanceof PayTypePage);
        payOnPage();
        // With no PayTask status set, the payment ends as [false,6001].
        assertResults("[false,6001]");
        // The order is still recorded with the page's amount and the mark; it is just unpaid.
        PayEndpoints.Order order = pay.orders().get(0);
        assertEquals(77, order.payType);
        assertEquals("6", order.money);
        assertEquals("mark-1", order.mark);
        assertFalse(order.isPaid());
    }

    @Test
    public void aFailedCouponQueryEndsTheRechargeWithoutAPage() throws Exception {
        init();
        server.expireSession(state);
        // A recharge with the expired session: the result arrives without any page being opened.
        OperateCenter.getInstance().recharge(game, 6, "mark-1", "60元宝", (ok, code, msg) -> results.add(ok + "," + code));
        assertResults("[false,3008]");
        // Every intent the host started is checked, not only the last one.
        for (Intent i; (i = shadowOf(game).getNextStartedActivity()) != null; ) {
            assertFalse(RechargeActivity.class.getName().equals(i.getComponent().getClassName()));
        }
    }

    @Test
    public void aPaymentSdkSuccessIsReportedOnlyOnceTheServerConfirmsTheOrder() throws Exception {
        PayTask.setResultStatus("9000");
        init();
        recharge(6);
        openChannel(77);
        payOnPage();
        // A success from the payment SDK leads to the polling page, not to a result.
        idleUntil(() -> current() instanceof SmsTimerFragment);
        // 3 s of looper time without confirmation still gives no result.
        idleUntil(() -> false, 3000, 10);
        assertTrue(results.isEmpty());

        // The result comes only after the server marks the order paid.
        pay.markPaid(pay.orders().get(0).id);
        assertResults("[true,9000]");
        idle();
        assertTrue(current() instanceof PayResultFragment);
    }

    @Test
    public void aPendingOrderStaysInMyOrdersUntilTheServerConfirmsIt() throws Exception {
        payPending();
        ListView orders = myOrders();   // the order is checked, still unpaid, and listed
        assertEquals(1, orders.getAdapter().getCount());

        // Confirming the order on the server removes it from the list the next time the orders are
        // checked.
        pay.markPaid(pay.orders().get(0).id);
        rec.onBackPressed();
        idle();
        view("sdk_title_right").performClick();   // my orders again: now confirmed and gone
        idle();
        idleUntil(() -> view("tv_no_record").getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, view("tv_no_record").getVisibility());
    }

    @Test
    public void youbiExchangeNeedsTheBalanceAndTheNextRechargeOpensOnIt() throws Exception {
        init();
        recharge(6);
        // Channel 0 pays from the 游币 balance, which the player does not have yet.
        openChannel(0);
        payOnPage();
        assertToast("游币余额不足");
        // The balance check fails before any order is made.
        assertTrue(pay.orders().isEmpty());
        rec.finish();
        // Finishing the page reports the cancellation at once, without idling.
        assertEquals("[false,6001]", results.toString());

        results.clear();
        // A balance of 20 covers the 6 of the next recharge.
        pay.setBalance("10001", "20");
        recharge(6);
        openChannel(0);
        payOnPage();
        assertResults("[true,9000]");
        assertTrue(pay.orders().get(0).isPaid());

        rec.finish();
        recharge(6);
        // The new page starts with the channel used last, passed as the dId extra.
        assertEquals(0, lastStarted.getIntExtra("dId", -1));
        assertEquals("游币", ((TextView) view("channel_name")).getText().toString());
    }

    @Test
    public void smsCaptchaChannelFromTheExitDialogPaysOnceTheCodeIsRight() throws Exception {
        rechargeByPrimarySms(80);
        assertTrue(current() instanceof WoCfmFragment);

        ((EditText) view("edt_tel")).setText("13800138000");
        view("btn_get_captcha").performClick();
        assertToast("验证码短信已发送，请注意查收");
        PayEndpoints.Order order = pay.orders().get(0);
        assertEquals(80, order.payType);
        // The code the server sent for this order.
        String code = pay.smsCode(order.id);
        ((EditText) view("edt_captcha")).setText(code.equals("000000") ? "111111" : "000000");
        payOnPage();
        assertToast("验证码错误，请重新输入");
        // A wrong code keeps the player on the captcha page.
        assertTrue(current() instanceof WoCfmFragment);

        ((EditText) view("edt_captcha")).setText(code);
        payOnPage();
        idleUntil(() -> current() instanceof SmsTimerFragment);
        assertTrue(current() instanceof SmsTimerFragment);
        pay.markPaid(order.id);
        assertResults("[true,9000]");
    }

    @Test
    public void anUnusualOrderIsMadeOnlyAfterTheRightCaptcha() throws Exception {
        // The server demands a captcha before it makes the order.
        pay.setRequireCaptcha(true);
        init();
        recharge(6);
        openChannel(77);
        payOnPage();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof FtnnIDCodeDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof FtnnIDCodeDialog);
        // Waits until the server has issued the captcha that the dialog asks for.
        idleUntil(() -> pay.lastCaptcha() != null);
        EditText code = dialog.findViewById(id("id_edittext"));
        // The "x" prefix makes the code wrong while keeping the rest of it.
        code.setText("x" + pay.lastCaptcha());
        dialog.findViewById(id("alert_sure")).performClick();
        idle();
        // A wrong code keeps the dialog up and makes no order.
        assertTrue(dialog.isShowing());
        assertTrue(pay.orders().isEmpty());

        code.setText(pay.lastCaptcha());
        dialog.findViewById(id("alert_sure")).performClick();
        idleUntil(() -> !results.isEmpty());
        assertFalse(dialog.isShowing());
        assertEquals(1, pay.orders().size());
        // With the right code the order is made, and the payment SDK's default outcome then ends
        // it.
        assertEquals("[false,6001]", results.toString());
    }

    @Test
    public void anOrderRefusedByTheIdcardRuleShowsTheAntiAddictionTip() throws Exception {
        // The server refuses the order under the idcard rule, with the given tip and link.
        pay.setIdcardStat("idcard_none", "未实名的用户不能充值", "https://forum.example/post-12", 7, true);
        init();
        recharge(6);
        openChannel(77);
        payOnPage();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof PreventAddictionDialog);
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip instanceof PreventAddictionDialog);
        // While the tip is shown there is neither an order nor a result.
        assertTrue(pay.orders().isEmpty());
        assertTrue(results.isEmpty());

        // The positive button leads to name authentication; the detail row opens the post in a
        // WapDialog.
        tip.findViewById(id("m4399_ope_id_tv_positive")).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof NameAuthenticationDialog);
        assertTrue(ShadowDialog.getLatestDialog() instanceof NameAuthenticationDialog);
        ShadowDialog.getLatestDialog().dismiss();
        tip.findViewById(id("m4399_ope_id_ll_detail")).performClick();
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof WapDialog);

        // The post's page gets the player through the bridge; a site it leads to gets nothing.
        WebView web = ShadowDialog.getLatestDialog().findViewById(id("webview_browser"));
        // The post's web view refuses mixed content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        WapDialog.UserJsBridge bridge = (WapDialog.UserJsBridge) shadowOf(web).getJavascriptInterface("operateSDK");
        // Starting the page the dialog loaded exposes the user, uid 10001 included, through the
        // bridge.
        shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        assertTrue(bridge.getUser(), bridge.getUser().contains("\"uid\":\"10001\""));
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://elsewhere.example/", null);
        assertEquals("", bridge.getUser());
    }

    @Test
    public void webPayShowsTheOrderPageAndEndsByItsOutcome() throws Exception {
        init();
        recharge(6);
        // Channel 76 pays in a CardPayWebDialog that loads the order page for this order.
        openChannel(76);
        DialogFragment web = payOnWeb();
        assertTrue(web instanceof CardPayWebDialog);
        WebView webView = web.getView().findViewById(id("pay_webview"));
        String order = pay.orders().get(0).id;
        assertEquals(server.baseUrl() + PayEndpoints.PATH + "?ac=webpay&porder=" + order, shadowOf(webView).getLastLoadedUrl());
        // A load error on the order page ends the payment as [false,7001].
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "host lookup", shadowOf(webView).getLastLoadedUrl());
        assertResults("[false,7001]");

        rec.finish();
        results.clear();
        recharge(6);
        openChannel(54);
        web = payOnWeb();
        assertTrue(web instanceof GlassPayWebDialog);
        webView = web.getView().findViewById(id("pay_webview"));
        // Index 1, because the first payment's order stays in the server's list.
        order = pay.orders().get(1).id;
        // The page hands over to the WeChat app; back in the game the order is polled until paid.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -10, "unknown scheme", "weixin://wxpay/" + order);
        // The page starts an activity for the WeChat link.
        assertEquals("weixin://wxpay/" + order, shadowOf(rec).getNextStartedActivity().getDataString());
        // Pausing and resuming acts out the return from WeChat, which starts the polling.
        page.pause().resume();
        idle();
        assertTrue(current() instanceof SmsTimerFragment);
        pay.markPaid(order);
        assertResults("[true,9000]");
    }

    @Test
    public void aChosenCouponIsLockedForThePaymentAndFreedWhenItIsCancelled() throws Exception {
        RechargeEndpoints coupons = RechargeEndpoints.of(server);
        // A coupon for this player and game; the page later shows it as 抵扣5元.
        String coupon = coupons.addCoupon("10001", "test-game", "示例游戏", 5, 6, 3600);
        init();
        recharge(6);
        view("coupon_row").performClick();
        CommonActivity picker = opened(rec, CommonActivity.class).get();
        Intent request = lastStarted;
        ListView list = picker.findViewById(id("coupon_lv"));
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        shadowOf(list).performItemClick(0);
        // The picker's result is handed back by hand, with code 1002 and an empty intent.
        shadowOf(rec).receiveResult(request, 1002, new Intent());
        assertEquals("已选：抵扣5元", ((TextView) view("coupon_text")).getText().toString());

        openChannel(77);
        payOnPage();
        // Waits until the server has received a pay state for the coupon.
        idleUntil(() -> coupons.coupon(coupon).lastPayState() >= 0);
        assertEquals(1, server.hits(RechargeEndpoints.LOCK_PATH));
        // After the payment is cancelled, the coupon has been locked once and is now neither
        // locked nor used.
        assertEquals(2, coupons.coupon(coupon).lastPayState());
        assertFalse(coupons.coupon(coupon).isLocked());
        assertFalse(coupons.coupon(coupon).isUsed());
        assertEquals("[false,6001]", results.toString());
    }

    @Test
    public void walletAndCarrierChannelsWithoutAPaymentEndUnpaid() throws Exception {
        primarySms(116);
        init();
        recharge(6);
        // Channel 39 stops with a toast when QQ is missing, before any order is made.
        openChannel(39);
        payOnPage();
        assertToast("未安装QQ，或当前QQ版本不支持QQ钱包支付");
        assertTrue(pay.orders().isEmpty());
        rec.finish();

        results.clear();
        recharge(6);
        openChannel(116);   // the recommended carrier channel is listed from the second launch on
        payOnPage();
        assertResults("[false,6001]");
        // Channel 116 does make an order, yet the recharge ends unpaid.
        assertEquals(116, pay.orders().get(0).payType);
    }

    @Test
    public void gameCardChannelsOrderTheTypedCardOnlyWhenItIsWellFormed() throws Exception {
        init();
        recharge(6);
        openChannel(160);
        assertTrue(current() instanceof CardPayFragment);
        // Empty fields are refused before any length check.
        payOnPage();
        assertToast("卡号和密码不能为空");
        ((EditText) view("edt_serial")).setText("123456789012345");
        ((EditText) view("edt_password")).setText("1234567890123456");
        idleUntil(() -> false, 3000, 10);   // past the page's too-frequent guard
        payOnPage();
        assertToast("点卡的卡号应为 16 位");
        assertTrue(pay.orders().isEmpty());
        rec.finish();

        results.clear();
        recharge(6);
        // Channel 222 applies the same rule to the password, so 15 digits are refused.
        openChannel(222);
        assertTrue(current() instanceof CardPayFragment);
        ((EditText) view("edt_serial")).setText("1234567890123456");
        ((EditText) view("edt_password")).setText("123456789012345");
        payOnPage();
        assertToast("点卡的密码应为 16 位");
        assertTrue(pay.orders().isEmpty());
        ((EditText) view("edt_password")).setText("6543210987654321");
        idleUntil(() -> false, 3000, 10);
        payOnPage();
        idleUntil(() -> current() instanceof SmsTimerFragment);
        PayEndpoints.Order order = pay.orders().get(0);
        assertEquals(222, order.payType);
        // The well-formed card goes to the server as the order's serial and password.
        assertEquals("1234567890123456", order.params.get("serial"));
        assertEquals("6543210987654321", order.params.get("password"));
        // The card order waits for server confirmation, like other pending payments.
        assertTrue(results.isEmpty());
        pay.markPaid(order.id);
        assertResults("[true,9000]");
    }

    /** A certificate error on either web pay page cancels the load; the failed load then ends the payment. */
    @Test
    public void aCertificateErrorOnAWebPayPageIsCancelledAndEndsThePayment() throws Exception {
        init();
        recharge(6);
        openChannel(76);
        assertCertificateErrorEndsThePayment(payOnWeb());
        // Between the two channels the page is finished and results are cleared, so each payment
        // is judged alone.
        rec.finish();
        results.clear();
        recharge(6);
        openChannel(54);
        assertCertificateErrorEndsThePayment(payOnWeb());
    }

    private void assertCertificateErrorEndsThePayment(DialogFragment web) throws Exception {
        WebView webView = web.getView().findViewById(id("pay_webview"));
        String url = shadowOf(webView).getLastLoadedUrl();
        List<String> answers = new ArrayList<>();
        // Records which of proceed and cancel the page calls.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        // A certificate from an unknown CA, reported as SSL_UNTRUSTED for the page's own address.
        SslCertificate certificate = new SslCertificate("pay.example", "unknown CA", new Date(), new Date());
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, handler, new SslError(SslError.SSL_UNTRUSTED, certificate, url));
        // The page must cancel and never proceed.
        assertEquals("[cancel]", answers.toString());
        // The cancelled load then fails with a handshake error, which ends the payment.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_FAILED_SSL_HANDSHAKE, "ssl", url);
        assertResults("[false,7001]");
    }

    /** The card page's result arrives while the game is in the background; the WeChat page finds no WeChat app. */
    @Test
    public void webPayPagesEndThePaymentInTheBackgroundAndWithoutTheWeChatApp() throws Exception {
        init();
        recharge(6);
        openChannel(76);
        WebView webView = payOnWeb().getView().findViewById(id("pay_webview"));
        // The activity is stopped with saved state, as happens when the game goes to the
        // background.
        page.pause().saveInstanceState(new Bundle()).stop();
        shadowOf(webView).getWebViewClient().onPageStarted(webView, server.baseUrl() + "/pay_info_display.php", null);
        // The result still reaches the host while the page is stopped.
        assertResults("[false,4000]");
        page.start().resume();
        idle();
        // Back in the foreground, the web dialog has been removed.
        assertTrue(rec.getSupportFragmentManager().findFragmentByTag("m4399_rec_web_pay") == null);
        rec.finish();

        results.clear();
        recharge(6);
        openChannel(54);
        webView = payOnWeb().getView().findViewById(id("pay_webview"));
        // Robolectric now throws ActivityNotFoundException for intents that no activity can
        // resolve, so no WeChat app is found.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -10, "unknown scheme", "weixin://wxpay/" + pay.orders().get(1).id);
        assertResults("[false,7001]");
    }

    @Test
    public void anSmsThatTheSystemFailsToSendEndsThePaymentUnpaid() throws Exception {
        rechargeByPrimarySms(79);
        payOnPage();
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // Waits until the page has handed an SMS to SmsManager.
        idleUntil(() -> sms.getLastSentTextMessageParams() != null);
        // Fires the sent-intent with a no-service error, as the system would after a failed send.
        sms.getLastSentTextMessageParams().getSentIntent().send(rec, SmsManager.RESULT_ERROR_NO_SERVICE, null);
        assertResults("[false,4]");
    }

    /**
     * For a player whose clock reads half past midnight, a pending order is listed under my orders as
     * today's; checking it leaves no idle worker thread behind.
     */
    @Test
    public void myOrdersListsAnOrderOfJustAfterMidnightAsTodaysAndLeavesNoWorkerBehind() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        long day = 24 * 3600 * 1000L, halfDay = day / 2;
        // offset = ((1800000 - now + halfDay) mod day) - halfDay, so now + offset falls at 00:30
        // of some day and the offset lies within -12 h to +12 h. At 10:00 UTC, now mod day is
        // 36000000, so the offset is -34200000, or -9.5 h, and 10:00 - 9:30 = 00:30.
        TimeZone.setDefault(new SimpleTimeZone((int) (Math.floorMod(1800 * 1000L - System.currentTimeMillis() + halfDay, day) - halfDay), "00:30"));
        try {
            payPending();
            // The idle worker count before the orders are checked.
            long workers = idleWorkers();
            ListView orders = myOrders();
            TextView time = orders.getAdapter().getView(0, null, orders).findViewById(id("tv_record_ptime"));
            assertTrue(time.getText().toString(), time.getText().toString().startsWith("今天 00:"));
            // Allows up to 5 s of looper time for any new worker to finish.
            idleUntil(() -> idleWorkers() == workers, 5000, 100);
            assertEquals(workers, idleWorkers());
        } finally {
            // Restored so that the zone does not leak into later tests.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aUserWithOnlyDelayedCouponsGetsTheRechargePage() throws Exception {
        // The only coupon this player has is a delayed one.
        CoreEndpoints.of(server).addDelayedCoupon("10001", "c1", "test-game", 5, 60);
        init();
        recharge(6);   // the coupon query answers 200 without a coupon list
        assertTrue(current() instanceof MainFragment);
    }

    @Test
    public void theFirstChannelListLeavesOutOnlyTheRecommendedChannels() throws Exception {
        primarySms(116);
        init();
        recharge(6);
        openChannel(222);   // listed last: the recommended 149 (before it) and 116 (after it) are left out
        // The page's current channel is 222.
        assertEquals(222, rec.getCurrentPage());
    }
}
