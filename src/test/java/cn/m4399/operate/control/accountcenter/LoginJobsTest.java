/*
 * Tests of the login flows against the local test server: web-page login and its backup page,
 * error answers, the game-center app's sign-in exchanged for a session, logout, guest suids,
 * migrating an old stored token, switching accounts with cancel, and malformed server replies.
 * Each test seeds accounts or a session, may reroute an endpoint while still delegating to the
 * handler kept from endpoint(), calls init(), then starts a login and waits on loginResult or
 * hostEvents, both filled by AccountJobsBase's listeners. loginResult holds success, a code and
 * the User; a test that logs in twice resets it to null so the second wait sees the new answer.
 * RefusedSignInScreen is a Robolectric shadow that makes starting the game-center intent fail.
 */
package cn.m4399.operate.control.accountcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.device.SuidStore;
import cn.m4399.operate.ui.activity.LoginActivity;
import com.welvaren.tempaccount.device.DeviceInfoStore;
import com.welvaren.tempaccount.device.SdkConfig;
import operate.stubserver.StandInServer;
import operate.stubserver.TempAccountEndpoints;
import operate.stubserver.UiEndpoints;

public class LoginJobsTest extends AccountJobsBase {

    @Test
    public void loginOnTheWebPageSignsTheUserIn() throws Exception {
        String uid = UiEndpoints.of(server).registerUser("newbie", "pw1", "新人");
        init();
        OperateCenter.getInstance().login(game, loginListener);
        LoginActivity login = nextScreen(LoginActivity.class);
        WebView web = webView(login);
        // The activity receives its login URL as an extra; matching it to the WebView's last
        // loaded URL shows that the page was opened as given.
        String loginUrl = login.getIntent().getStringExtra("login_url");
        assertEquals(loginUrl, shadowOf(web).getLastLoadedUrl());
        // A login page that fails to load gives way to the backup page
        shadowOf(web).getWebViewClient().onReceivedError(web, -6, "net::ERR_CONNECTION_REFUSED", loginUrl);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("backup=1"));

        signInOnPage(login, "newbie", "pw1");
        idleUntil(() -> loginResult != null);

        assertEquals(Boolean.TRUE, loginResult[0]);
        // The code 16 comes with a successful login; the game-center exchange below expects the
        // same value.
        assertEquals(16, loginResult[1]);
        assertEquals(uid, ((User) loginResult[2]).getUid());
        assertTrue(OperateCenter.getInstance().isLogin());
        assertTrue(login.isFinishing());
    }

    @Test
    public void anErrorFromTheLoginPageEndsTheLoginWithItsMessage() throws Exception {
        init();
        OperateCenter.getInstance().login(game, loginListener);
        LoginActivity login = nextScreen(LoginActivity.class);
        // The page's JavaScript bridge is looked up under the name LoginNativeInterface; calling
        // it directly does what the page script would do.
        LoginUrlHandler page = (LoginUrlHandler) shadowOf(webView(login)).getJavascriptInterface("LoginNativeInterface");

        // The page's script hands over the server's answer to a spent ticket
        page.parseLoginResponse(get(server.baseUrl() + "/oauth/callback?ticket=spent"));
        idleUntil(() -> loginResult != null);

        // A failed login reports false, code 17 and no user, and the activity closes without a
        // session.
        assertEquals(Arrays.asList(false, 17, null), Arrays.asList(loginResult));
        assertEquals("登录凭证无效或已使用，请重新登录", ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());
        assertFalse(OperateCenter.getInstance().isLogin());
    }

    /** The game-center app with its sign-in screen, which the game's settings let the login use; a start. */
    private void initWithGameCenterSignIn() throws Exception {
        // The game config switch, plus an activity registered for the OAUTH action with the
        // default category, lets the package manager resolve the game-center intent.
        server.setGameConfig("test-game", "gamebox_auth_login", true);
        ComponentName oauthScreen = new ComponentName("com.m4399.gamecenter", "com.m4399.gamecenter.OauthActivity");
        IntentFilter filter = new IntentFilter("com.m4399.gamecenter.action.OAUTH");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(oauthScreen);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(oauthScreen, filter);
        init();
        // The switch arrives with the game info that init fetches asynchronously; a login started
        // before then would use the web page instead.
        idleUntil(() -> DeviceManager.getInstance().getGameInfo().isSwitchGameboxAuthLogin());
    }

    @Test
    public void gameCenterSignInIsExchangedForASession() throws Exception {
        initWithGameCenterSignIn();

        OperateCenter.getInstance().login(game, loginListener);
        LoginActivity login = nextScreen(LoginActivity.class);
        // With the switch on, LoginActivity starts the app for a result instead of loading a page;
        // the intent targets the app's package and passes the game key.
        ShadowActivity.IntentForResult asked = shadowOf(login).getNextStartedActivityForResult();
        assertEquals("com.m4399.gamecenter", asked.intent.getPackage());
        assertEquals("test-game", asked.intent.getStringExtra("game_key"));

        // The refresh token is issued on the server so the exchange can succeed; the result intent
        // carries the token, uid and udid, as the app would return them.
        String token = UiEndpoints.of(server).issueRefreshToken("30001", "boxer", "盒子玩家");
        shadowOf(login).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra("refresh_token", token).putExtra("uid", "30001").putExtra("udid", "box-udid"));
        idleUntil(() -> loginResult != null);

        assertEquals(16, loginResult[1]);
        assertEquals("30001", ((User) loginResult[2]).getUid());
        // The udid returned by the app replaces the device's own udid.
        assertEquals("box-udid", DeviceManager.getInstance().getDeviceInfo().getUdid());
        assertTrue(OperateCenter.getInstance().isLogin());
    }

    @Test
    public void logoutEndsTheSessionAndTheNextLoginOffersTheDevicesAccounts() throws Exception {
        // storeSession returns the session's state key, which liveUid queries later.
        String state = storeSession("10001", "player1");
        init();
        assertTrue(initOk);

        OperateCenter.getInstance().logout();
        idleUntil(() -> !hostEvents.isEmpty());
        // The first host event after a logout is 200, and the server no longer maps the state to a
        // uid.
        assertEquals(200, hostEvents.get(0));
        assertNull(server.liveUid(state));
        assertFalse(OperateCenter.getInstance().isLogin());
        // Not signed in: told at once, nothing sent
        OperateCenter.getInstance().logout();
        assertEquals(Arrays.asList(200, 10207), hostEvents);
        assertEquals(1, server.hits("/oauth/logout"));

        List<String> usernames = new ArrayList<>();
        // The original check handler is kept and wrapped, so the usernames parameter is recorded
        // while the answer stays unchanged.
        StandInServer.Endpoint check = endpoint("/oauth/check");
        server.route("/oauth/check", r -> {
            usernames.add(r.param("usernames"));
            return check.handle(r);
        });
        OperateCenter.getInstance().login(game, loginListener);
        nextScreen(LoginActivity.class);
        // The new login's session check lists the account used on this device before logout.
        assertEquals(Arrays.asList("player1"), usernames);
    }

    @Test
    public void withSuidOnTheStartFetchesTheGuestIdThatTheLoginCarries() throws Exception {
        // Enabling suid and supplying the client key and id makes init fetch a guest id for the
        // device.
        server.setGameConfig("test-game", "suid_enabled", true);
        server.setGameConfig("test-game", "gz_client_key", "gz-key");
        server.setGameConfig("test-game", "gz_client_id", "gz-id");
        // This device's id files, as the program that makes device ids left them
        TempAccountEndpoints guests = TempAccountEndpoints.of(server);
        // The server knows the device under this id and returns the suid that the temp login will
        // give.
        String suid = guests.addDevice("sydid-guest");
        SdkConfig.clientId = guests.clientId("test-game");
        Context app = RuntimeEnvironment.getApplication();
        // The device id is saved locally under the SDK's did, where the temp-account library reads
        // it during init.
        new DeviceInfoStore(app).saveId("sydid-guest", SdkConfig.getInstance(app).did);
        List<String> suids = new ArrayList<>();
        StandInServer.Endpoint check = endpoint("/oauth/check");
        server.route("/oauth/check", r -> {
            suids.add(r.param("suid"));
            return check.handle(r);
        });

        init();
        // Both the stored suid and the game info flag must be set before the login, because the
        // check sends the suid only then.
        idleUntil(() -> suid.equals(new SuidStore().getSuid()) && DeviceManager.getInstance().getGameInfo().isSuidEnabled());
        assertEquals(1, server.hits("/service/info/get_shouyou_game"));
        // Exactly one game-info call and one temp login show that init does not repeat them.
        assertEquals(1, server.hits("/oauth2/temp_login"));

        OperateCenter.getInstance().login(game, loginListener);
        nextScreen(LoginActivity.class);
        // The last check is used because init may already have sent /oauth/check; the login's own
        // check must carry the suid.
        assertEquals(suid, suids.get(suids.size() - 1));
    }

    @Test
    public void anOldSdksTokenIsMigratedAtStart() throws Exception {
        server.addAccount("40001", "veteran", "老玩家");
        String token = "0123456789abcdef0123456789abcdef";
        server.addOldToken(token, "40001");
        SharedPreferences old = RuntimeEnvironment.getApplication().getSharedPreferences("yj_sdk_config", Context.MODE_PRIVATE);
        // The old SDK stored "uid=…&token=…" as URL-safe Base64 under userinfo in the
        // yj_sdk_config preferences; migration reads it from there.
        old.edit().putString("userinfo", Base64.getUrlEncoder()
                .encodeToString(("uid=40001&token=" + token).getBytes(StandardCharsets.UTF_8))).commit();
        // The start's session check and the migration run side by side: the migration answers last here
        CountDownLatch checked = new CountDownLatch(1);
        StandInServer.Endpoint migrate = endpoint("/oauth/migrate");
        server.route("/oauth/migrate", r -> {
            checked.await(10, TimeUnit.SECONDS);
            return migrate.handle(r);
        });

        init();
        checked.countDown();
        // The migrated token yields a session for 40001 without any login screen.
        idleUntil(() -> OperateCenter.getInstance().isLogin());

        assertEquals("40001", DeviceManager.getInstance().getUserInfo().getUid());
        assertEquals("veteran", DeviceManager.getInstance().getUserInfo().getUserName());
        // The old preferences are emptied after migration, so the token is not migrated again on a
        // later start.
        assertTrue(old.getAll().isEmpty());
    }

    @Test
    public void switchingAccountOnTheIdPageRestoresTheUserWhenCancelled() throws Exception {
        storeSession("10001", "player1");
        String second = UiEndpoints.of(server).registerUser("second", "pw2", "二号");
        init();
        View switchButton = view(openIdBindPage(), "id_bind_switch_account");

        switchButton.performClick();
        LoginActivity login = nextScreen(LoginActivity.class);
        // Pressing switch on the ID page ends the session before the login screen shows.
        assertFalse(OperateCenter.getInstance().isLogin());
        // Cancelling with the back key restores the previous user, 10001.
        login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idleUntil(() -> OperateCenter.getInstance().isLogin());
        assertEquals("10001", DeviceManager.getInstance().getUserInfo().getUid());

        switchButton.performClick();
        login = nextScreen(LoginActivity.class);
        signInOnPage(login, "second", "pw2");
        idleUntil(() -> !hostEvents.isEmpty());
        // After a second sign-in through the switch, the first host event carries the new User,
        // and the device's user info matches it.
        assertEquals(second, ((User) hostEvents.get(0)).getUid());
        assertEquals(second, DeviceManager.getInstance().getUserInfo().getUid());
    }

    @Test
    public void theHostsSwitchPutsThePlayerBackWhenCancelled() throws Exception {
        storeSession("10001", "player1");
        String second = UiEndpoints.of(server).registerUser("second", "pw2", "二号");
        init();

        OperateCenter.getInstance().switchAccount(game, loginListener);
        LoginActivity login = nextScreen(LoginActivity.class);
        // Backing out of the host's switch reports false, code 18 and no user, yet the previous
        // session stays live.
        login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idleUntil(() -> loginResult != null);
        assertEquals(Arrays.asList(false, 18, null), Arrays.asList(loginResult));
        assertTrue(OperateCenter.getInstance().isLogin());
        assertEquals("10001", DeviceManager.getInstance().getUserInfo().getUid());
        // The floating ball gets its position again once the player is put back, which happens
        // after the result arrives.
        idleUntil(() -> DeviceManager.getInstance().getFloatBall().getPosition() != null);
        assertNotNull(DeviceManager.getInstance().getFloatBall().getPosition());

        // Reset so that the next wait sees the second switch's result, not the cancelled one.
        loginResult = null;
        OperateCenter.getInstance().switchAccount(game, loginListener);
        signInOnPage(nextScreen(LoginActivity.class), "second", "pw2");
        idleUntil(() -> loginResult != null);
        assertEquals(Boolean.TRUE, loginResult[0]);
        assertEquals(second, ((User) loginResult[2]).getUid());
        assertTrue(OperateCenter.getInstance().isLogin());
    }

    /** The system refuses to start the game-center app's sign-in screen, as for one that is not exported. */
    @Implements(Instrumentation.class)
    public static class RefusedSignInScreen extends ShadowInstrumentation {
        @Implementation
        @Override
        protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder thread, IBinder token,
                Activity target, Intent intent, int requestCode, Bundle options) {
            // Only the OAUTH action is refused, as starting a non-exported activity would be;
            // every other start goes through the normal shadow path.
            if ("com.m4399.gamecenter.action.OAUTH".equals(intent.getAction())) {
                throw new SecurityException("Permission Denial: starting " + intent);
            }
            return super.execStartActivity(who, thread, token, target, intent, requestCode, options);
        }
    }

    @Test
    @Config(shadows = RefusedSignInScreen.class)
    public void aGameCenterSignInThatCannotStartEndsTheLogin() throws Exception {
        initWithGameCenterSignIn();
        OperateCenter.getInstance().login(game, loginListener);
        LoginActivity login = nextScreen(LoginActivity.class);
        // No idling is needed: the refused start has already ended the login with false, code 18
        // and no user by the time the screen is returned.
        assertEquals(Arrays.asList(false, 18, null), Arrays.asList(loginResult));
        assertTrue(login.isFinishing());
    }

    @Test
    public void aNumericUidFromTheGameCenterNamesTheAccount() throws Exception {
        List<String> deviceUids = new ArrayList<>();
        StandInServer.Endpoint refresh = endpoint("/oauth/refresh");
        server.route("/oauth/refresh", r -> {
            // The uid inside the refresh request's device JSON is recorded, so the test can check
            // how the app's uid was passed on.
            deviceUids.add(new JSONObject(r.param("device")).getString("uid"));
            return refresh.handle(r);
        });
        initWithGameCenterSignIn();
        OperateCenter.getInstance().login(game, loginListener);
        LoginActivity login = nextScreen(LoginActivity.class);
        ShadowActivity.IntentForResult asked = shadowOf(login).getNextStartedActivityForResult();
        String token = UiEndpoints.of(server).issueRefreshToken("30001", "boxer", "盒子玩家");
        shadowOf(login).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra("refresh_token", token).putExtra("uid", 30001L).putExtra("udid", "box-udid"));
        idleUntil(() -> loginResult != null);

        assertEquals(Arrays.asList("30001"), deviceUids);
        assertEquals("30001", ((User) loginResult[2]).getUid());
    }

    @Test
    public void aSessionCheckThatGivesNoUserEndsAsFailed() throws Exception {
        init();
        // The server's answer has a code but no result: a session ended, or an answer left unfilled
        for (String code : new String[]{"607", "200"}) {
            // Each pass installs a check route answering only a code; the enhanced-for variable is
            // effectively final, so each lambda keeps its own code.
            server.route("/oauth/check", r -> StandInServer.Response.json(Map.of("code", code)));
            loginResult = null;
            OperateCenter.getInstance().login(game, loginListener);
            idleUntil(() -> loginResult != null);
            // The code is passed as the assertion message, so a failure shows which of 607 or 200
            // did not end as false, 17, null.
            assertEquals(code, "[false, 17, null]", Arrays.toString(loginResult));
        }
    }

    @Test
    public void aLoginReplyWithoutItsUserEndsTheLoginAsFailed() throws Exception {
        UiEndpoints.of(server).registerUser("newbie", "pw1", "新人");
        init();
        // The callback answer has a code and a result but no user fields, so no session can be
        // built from it.
        server.route("/oauth/callback", r -> StandInServer.Response.json(Map.of("code", "101", "result", Map.of("type", 1))));
        OperateCenter.getInstance().login(game, loginListener);
        signInOnPage(nextScreen(LoginActivity.class), "newbie", "pw1");
        idleUntil(() -> loginResult != null);

        assertEquals("[false, 17, null]", Arrays.toString(loginResult));
        assertFalse(OperateCenter.getInstance().isLogin());
    }
}
