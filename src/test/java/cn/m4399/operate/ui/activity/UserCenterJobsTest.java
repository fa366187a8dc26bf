/*
 * Robolectric tests that drive the user centre and its related pages against a stub server, as a
 * player would. Each test calls start() first: it stores a session, builds the host activity in
 * game and inits OperateCenter with a listener whose callbacks fill initOk, switched and
 * loggedOut. open() then runs an SDK activity from an intent. view() finds widgets by resource
 * name. The CoreRig idle helper with a condition waits for the server's answers before the
 * asserts. setUp and tearDown put back the static state that one test can leave for the next: the
 * web page's showing flag and the saved API environment.
 */
package cn.m4399.operate.ui.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Map;
import java.nio.charset.StandardCharsets;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


import cn.m4399.operate.CoreRig;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.User;
import cn.m4399.operate.control.accountcenter.AccountGuide;
import cn.m4399.operate.device.ApiConfig;
import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.ui.fragment.CustomWebFragment;
import cn.m4399.recharge.utils.common.ResourceHelper;
import operate.stubserver.CoreEndpoints;
import operate.stubserver.RechargeEndpoints;
import operate.stubserver.StandInServer;
import operate.stubserver.UiEndpoints;

/**
 * The three listener fields are written from OperateCenter callbacks and read by the wait
 * conditions, so a null means the callback has not come yet.
 */
@RunWith(RobolectricTestRunner.class)
public class UserCenterJobsTest extends CoreRig {
    /**
     * Stays null until onInitFinished reports, which is what start() waits for.
     */
    private Boolean initOk;
    /**
     * The user from the last switch callback; null proves that no switch happened.
     */
    private User switched;
    /**
     * The code from the last logout callback, which is 200 after a confirmed logout in the
     * settings test.
     */
    private Integer loggedOut;

    /**
     * Without this reset, a showing flag left true by an earlier test could make the first
     * information page close itself as a duplicate, the way the second one does in
     * aSecondInformationPageClosesWhileTheFirstShows.
     */
    @Before
    public void setUp() throws Exception {
        // Singletons outlive a test in Robolectric's sandbox.
        setStatic(CustomWebFragment.class, "showing", false);
    }

    @After
    public void tearDown() {
        // The settings test saves the other environment with test_radio, and the next start()
        // picks it up; resetting here keeps that choice out of later tests.
        ApiConfig.setEnvironment(false);
    }

    /**
     * For uid "10001" this stores a session for account "player10001", so init finds a signed-in
     * user and the tests need no login screen.
     */
    private void start(String uid) throws Exception {
        String state = storeSession(uid, "player" + uid, "玩家");
        // Cleared before every init so the wait below sees this init's callback, not an earlier
        // one; the settings test calls start twice.
        initOk = null;
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // The game key "test-game" comes back in the index's recommendation text and in the coupon
        // and game-config routes of the stub server.
        OperateCenterConfig config = new OperateCenterConfig.Builder(game).setGameKey("test-game").build();
        OperateCenter.getInstance().init(game, config, new OperateCenter.OnInitGloabListener() {
            public void onInitFinished(boolean ok, User user) { initOk = ok; }
            public void onUserAccountLogout(boolean fromUserCenter, int code) { loggedOut = code; }
            public void onSwitchUserAccountFinished(boolean fromUserCenter, User user) { switched = user; }
        });
        // The condition turns true only when the callback arrives; if it never comes, the assert
        // below fails on a null.
        idle(5000, () -> initOk != null);
        assertEquals(Boolean.TRUE, initOk);
    }

    /**
     * Sets the class on the intent it is given, so an intent captured from getNextStartedActivity
     * keeps its extras. It runs the activity to resumed, then idles 300 ms so the first requests
     * can post their results.
     */
    private <A extends Activity> A open(Class<A> type, Intent intent) throws Exception {
        A a = Robolectric.buildActivity(type, intent.setClass(game, type)).setup().get();
        // The condition never holds, so only the time limit ends the wait.
        idle(300, () -> false);
        return a;
    }

    /**
     * The generic return is an unchecked cast, so asking for the wrong view type fails with a
     * ClassCastException at the caller, not here.
     */
    private static <V extends View> V view(Activity a, String id) {
        return a.findViewById(ResourceHelper.getIdId(id));
    }

    /**
     * Reads the URL that webview_browser last loaded; the page must have that view at the moment
     * of the call.
     */
    private static String loadedUrl(Activity a) {
        return shadowOf((WebView) view(a, "webview_browser")).getLastLoadedUrl();
    }

    @Test
    public void indexShowsTheServersIndexAndOpensAVideo() throws Exception {
        start("10001");
        UserCenterActivity uc = open(UserCenterActivity.class, new Intent());
        TextView reason = view(uc, "index_recommend_reason_tv");
        // The reason text fills only when the index answer arrives, so its length is the sign that
        // the page has loaded.
        idle(5000, () -> reason.length() > 0);

        assertEquals("玩过《test-game》的玩家也在玩", reason.getText().toString());
        // coupon centre, problems, feedback + game circle and strategy (the server gives both actions)
        assertEquals(5, ((AdapterView<?>) view(uc, "index_gv")).getAdapter().getCount());
        AdapterView<?> videos = view(uc, "index_video_gv");
        assertEquals(4, videos.getAdapter().getCount());   // landscape game

        // Position 0 is the first video, which the stub serves with id=1; the URL and title
        // asserted below come from that item.
        videos.performItemClick(videos, 0, 0);
        Intent started = shadowOf(uc).getNextStartedActivity();
        assertEquals(CustomWebActivity.class.getName(), started.getComponent().getClassName());
        // The captured intent is run as a real activity so that its web view and title can be
        // checked.
        CustomWebActivity web = open(CustomWebActivity.class, started);
        assertEquals(server.baseUrl() + "/recommend/page?kind=video&id=1", loadedUrl(web));
        assertEquals("精彩视频 1", ((TextView) view(web, "nav_left_tv")).getText().toString());
        view(web, "nav_right").performClick();   // close
        assertTrue(web.isFinishing());
    }

    /** The game-center app, whose switch screen answers the user centre's switch. */
    private static void installSwitchApp() {
        // Registering a resolver for the switch action makes that intent resolve to an app, which
        // nav_right needs in order to start the switch screen.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.m4399.gamecenter";
        app.activityInfo.name = "SwitchUser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent("com.m4399.gamecenter.action.SWITCH_USER"), app);
    }

    @Test
    public void switchInTheGameCenterAppSignsInTheNewUser() throws Exception {
        UiEndpoints ui = UiEndpoints.of(server);
        ui.setHeartbeatInterval(10);
        // idcard_state 3 is the state that an adult's bind records in WidgetDialogsTest, so the
        // new user counts as an adult for the play-time control.
        ui.setUserField(ui.registerUser("adult", "pw", "成年玩家"), "idcard_state", 3);
        start("10001");
        // Kept so that the failed switch below can be shown to leave the first user signed in.
        String uid = DeviceManager.getInstance().getUserInfo().getUid();
        installSwitchApp();
        ui.setTopicsPosted(false);   // the game circle's lists are empty at first
        UserCenterActivity uc = open(UserCenterActivity.class, new Intent());
        TextView reason = view(uc, "index_recommend_reason_tv");
        idle(3000, () -> reason.length() > 0);   // the index came
        ui.setTopicsPosted(true);

        // An unknown token: the server's message, the user stays.
        view(uc, "nav_right").performClick();
        // The switch screen is started for a result, and the request code checked here is the one
        // the user centre expects back.
        ShadowActivity.IntentForResult asked = shadowOf(uc).getNextStartedActivityForResult();
        assertEquals(6666, asked.requestCode);
        shadowOf(uc).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra("refresh_token", "nope").putExtra("uid", "20001"));
        // The toast marks the server's refusal of the token "nope", so the asserts after it can
        // run.
        idle(3000, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("refresh_token 无效或已过期", ShadowToast.getTextOfLatestToast());
        assertNull(switched);
        assertEquals(uid, DeviceManager.getInstance().getUserInfo().getUid());

        view(uc, "nav_right").performClick();
        asked = shadowOf(uc).getNextStartedActivityForResult();
        // This token is issued by the stub for uid 20001, so this time the refresh succeeds.
        shadowOf(uc).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra("refresh_token", ui.issueRefreshToken("20001", "adult", "成年玩家"))
                .putExtra("account_type", "4399").putExtra("uid", "20001"));
        // The switch callback and the forum request both arrive asynchronously, in no fixed order,
        // so the wait covers both.
        idle(3000, () -> switched != null && server.hits("/forums") > 0);

        assertEquals("20001", switched.getUid());
        assertEquals("20001", DeviceManager.getInstance().getUserInfo().getUid());
        assertEquals(1, server.hits("/forums"));   // the index refreshed in place
        idle(1000, () -> ((AdapterView<?>) view(uc, "dynamic_lv")).getCount() > 0);
        assertEquals(3, ((AdapterView<?>) view(uc, "dynamic_lv")).getCount());   // the new topics show
        // The play-time control restarted for the adult: one heartbeat (701), then no more.
        idle(1000, () -> ui.playedSeconds("20001") > 0);
        int beats = server.hits("/online/heartbeat");
        // A condition that never holds makes this 40 s of clock; the played seconds and heartbeat
        // count must not move in that span.
        idle(40_000, () -> false);
        assertEquals(1, ui.playedSeconds("20001"));
        assertEquals(beats, server.hits("/online/heartbeat"));
    }

    @Test
    public void couponListShowsTheUsersCoupons() throws Exception {
        start("10001");
        // FRG_TYPE 1 opens the coupon list directly instead of the index.
        UserCenterActivity uc = open(UserCenterActivity.class, new Intent().putExtra("FRG_TYPE", 1));
        TextView none = view(uc, "coupon_no_tv");
        // No coupons exist yet, so the empty-state text is what shows first.
        idle(3000, () -> none.length() > 0);
        assertEquals(ResourceHelper.getString("m4399_ope_coupon_no"), none.getText().toString());

        RechargeEndpoints.of(server).addCoupon("10001", "test-game", "示例游戏", 5, 30, 86400);
        RechargeEndpoints.of(server).addCoupon("10001", "other-game", "别的游戏", 10, -1, 86400);
        // The refresh button fetches again; both coupons come back, the other game's included, and
        // the success toast follows.
        view(uc, "coupon_update").performClick();
        AdapterView<?> list = view(uc, "coupon_lv");
        idle(3000, () -> list.getAdapter().getCount() > 0);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, view(uc, "coupon_scroll").getVisibility());
        assertEquals(ResourceHelper.getString("m4399_ope_coupon_upd_suc"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void informationCentreShowsTheMessagePage() throws Exception {
        start("10001");
        String page = server.baseUrl() + "/web/complaint_list/10001";
        UserCenterActivity uc = open(UserCenterActivity.class,
                new Intent().putExtra("FRG_TYPE", 2).putExtra("MSG_URL", page));

        assertEquals(page, loadedUrl(uc));
        assertEquals(ResourceHelper.getString("m4399_ope_usercenter_information_center"),
                ((TextView) view(uc, "nav_left_tv")).getText().toString());
        view(uc, "nav_right").performClick();
        assertTrue(uc.isFinishing());
    }

    /** Signed in, the player opens the user centre, then settings, then the bind-phone page. */
    private UserCenterActivity openBindPhonePage() throws Exception {
        start("10001");
        UserCenterActivity uc = open(UserCenterActivity.class, new Intent());
        // The avatar opens the settings page; personal_bind_phone then loads its page in a web
        // view that is added later, hence the wait on that view.
        view(uc, "index_head_avater_view").performClick();
        idle(300, () -> false);
        view(uc, "personal_bind_phone").performClick();
        idle(3000, () -> view(uc, "webview_browser") != null);
        return uc;
    }

    @Test
    public void settingsOpenTheBindPhonePageSaveTheEnvironmentAndLogOut() throws Exception {
        UserCenterActivity uc = openBindPhonePage();
        assertEquals(server.baseUrl() + "/web/bind_phone/10001/1", loadedUrl(uc));
        // The bind-phone page sits on the back stack, so popping it returns to settings, where
        // test_radio and personal_logout live.
        uc.getSupportFragmentManager().popBackStackImmediate();

        view(uc, "test_radio").performClick();
        assertEquals("重启游戏才生效~", ShadowToast.getTextOfLatestToast());
        // The environment choice is only saved; debugEnabled changes on the next init, as the
        // toast says.
        assertFalse(ApiConfig.debugEnabled);

        view(uc, "personal_logout").performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The right button of the confirm dialog carries out the logout, and the listener then
        // receives code 200.
        confirm.findViewById(ResourceHelper.getIdId("btn_dialog_right")).performClick();
        idle(3000, () -> loggedOut != null);
        assertTrue(uc.isFinishing());
        assertEquals(Integer.valueOf(200), loggedOut);
        assertFalse(OperateCenter.getInstance().isLogin());

        // A second init reads the saved choice, so debugEnabled turns true; tearDown puts the
        // choice back.
        start("10001");   // the next start uses the environment chosen
        assertTrue(ApiConfig.debugEnabled);
    }

    @Test
    public void closingASettingsPageStepsBackThroughTheUserCentre() throws Exception {
        UserCenterActivity uc = openBindPhonePage();
        // The page's own close button removes only the web page and leaves settings showing.
        view(uc, "nav_right_btn").performClick();   // the page's close
        idle(300, () -> false);
        assertFalse(uc.isFinishing());
        assertNull(view(uc, "webview_browser"));
        assertNotNull(view(uc, "personal_bind_phone"));

        view(uc, "nav_left").performClick();   // back from settings
        idle(300, () -> false);
        assertNull(view(uc, "personal_bind_phone"));
        assertNotNull(view(uc, "index_head_avater_view"));
        assertFalse(uc.isFinishing());

        // From the index, the back button finishes the activity itself.
        view(uc, "nav_left").performClick();   // back to the game
        assertTrue(uc.isFinishing());
    }

    @Test
    public void activationPageActivatesTheGameWithAValidCode() throws Exception {
        start("10001");
        CoreEndpoints.of(server).addActivationCode("ABCD1234");
        // The activation page starts from the host activity, so its intent is taken from game
        // rather than from an SDK page.
        AccountGuide.showActivation(game);
        CommonActivity page = open(CommonActivity.class, shadowOf(game).getNextStartedActivity());
        EditText code = view(page, "activation_code_edit");

        code.setText("WRONG");
        view(page, "activation_sure").performClick();
        // A wrong code only brings a toast; the page must stay open so the player can try again.
        idle(3000, () -> ShadowToast.getTextOfLatestToast() != null);
        assertFalse(page.isFinishing());

        code.setText("ABCD1234");
        view(page, "activation_sure").performClick();
        // Success finishes the page, marks the user activated and makes the server record which
        // uid used the code.
        idle(3000, page::isFinishing);
        assertEquals(ResourceHelper.getString("m4399_ope_activation_activate_success"), ShadowToast.getTextOfLatestToast());
        assertTrue(DeviceManager.getInstance().getUserInfo().isActivated());
        assertEquals("10001", CoreEndpoints.of(server).activationCodeUser("ABCD1234"));
    }

    @Test
    public void aSecondInformationPageClosesWhileTheFirstShows() throws Exception {
        start("10001");
        Intent info = new Intent().putExtra("FRG_TYPE", 2).putExtra("MSG_URL", server.baseUrl() + "/web/complaint_list/10001");
        UserCenterActivity first = open(UserCenterActivity.class, info);
        // The same intent is reused; open() only sets its class again. Since the first page is
        // still showing, the second one closes itself.
        UserCenterActivity second = open(UserCenterActivity.class, info);

        assertTrue(second.isFinishing());
        assertFalse(first.isFinishing());
        assertNotNull(view(first, "webview_browser"));
    }

    @Test
    public void aSwitchWithANumericUidInARecreatedUserCentreSignsInTheNewUser() throws Exception {
        start("10001");
        installSwitchApp();
        String token = UiEndpoints.of(server).issueRefreshToken("20001", "other", "另一位");
        // The controller is kept so the activity can be recreated; open() would hand back only the
        // first instance.
        ActivityController<UserCenterActivity> page = Robolectric.buildActivity(UserCenterActivity.class,
                new Intent().setClass(game, UserCenterActivity.class)).setup();
        page.recreate();   // e.g. the system's font size changed
        idle(300, () -> false);
        // Read after recreate, because the controller now holds the new instance and clicks on the
        // old one would go to a destroyed page.
        UserCenterActivity uc = page.get();

        view(uc, "nav_right").performClick();
        ShadowActivity.IntentForResult asked = shadowOf(uc).getNextStartedActivityForResult();
        shadowOf(uc).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra("refresh_token", token).putExtra("account_type", "4399").putExtra("uid", 20001L));
        idle(3000, () -> switched != null);

        assertEquals("20001", switched.getUid());
        assertEquals("20001", DeviceManager.getInstance().getUserInfo().getUid());
    }

    @Test
    public void theMoreEntriesOfAnIndexThatFailedToLoadOpenNothing() throws Exception {
        start("10001");
        // The index answers with code 500, so the page ends its loading with no data behind its
        // "more" entries.
        server.route("/recommend/index", r -> StandInServer.Response.json(Map.of("code", 500, "message", "服务器繁忙")));
        UserCenterActivity uc = open(UserCenterActivity.class, new Intent());
        // The loading view going GONE is the sign that the failed answer has been handled.
        idle(3000, () -> view(uc, "page_loading").getVisibility() == View.GONE);

        view(uc, "index_more_video").performClick();
        view(uc, "index_more_game").performClick();
        assertNull(shadowOf(uc).getNextStartedActivity());
        assertFalse(uc.isFinishing());
    }

    @Test
    public void theFloatBallLetsGoOfTheClosedUserCentre() throws Exception {
        start("10001");
        // The ball's assistView is reached by reflection, to check which view it holds as its
        // pingReceiver.
        Object ball = ReflectionHelpers.getField(DeviceManager.getInstance().getFloatBall(), "assistView");
        ActivityController<UserCenterActivity> uc = Robolectric.buildActivity(UserCenterActivity.class,
                new Intent(game, UserCenterActivity.class)).setup();
        // While the user centre is open, its head_info_view is registered as the receiver.
        assertEquals(view(uc.get(), "head_info_view"), ReflectionHelpers.getField(ball, "pingReceiver"));
        uc.pause().stop().destroy();
        // Destroying the activity must clear the reference, so the ball keeps no view of a closed
        // page.
        assertNull(ReflectionHelpers.getField(ball, "pingReceiver"));
    }

    @Test
    public void aPageLinkThatFailsWithAnErrorPageEndsTheLoadingWithAToast() throws Exception {
        start("10001");
        UserCenterActivity uc = open(UserCenterActivity.class, new Intent());
        view(uc, "index_head_avater_view").performClick();
        idle(300, () -> false);
        // The bind-phone click goes through /oauth/page; a 502 HTML body there stands for an error
        // page.
        server.route("/oauth/page", r -> new StandInServer.Response(502, "text/html",
                "<h1>Bad Gateway</h1>".getBytes(StandardCharsets.UTF_8)));
        // The count taken before the click lets the wait detect this click's toast, even if an
        // earlier toast exists.
        int toasts = ShadowToast.shownToastCount();
        view(uc, "personal_bind_phone").performClick();
        // The loading dialog is captured right after the click, so the test can check that the
        // failure hides it.
        Dialog loading = ShadowDialog.getLatestDialog();
        idle(3000, () -> ShadowToast.shownToastCount() > toasts);

        assertEquals(ResourceHelper.getString("m4399_ope_error_known"), ShadowToast.getTextOfLatestToast());
        assertFalse(loading.isShowing());
        assertNull(view(uc, "webview_browser"));
    }
}
