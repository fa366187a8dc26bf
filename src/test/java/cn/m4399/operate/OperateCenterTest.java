/*
 * Tests the start of the SDK through OperateCenter.init against a StandInServer, with its own
 * setup in place of CoreRig. setUp resets the account-centre flag, grants storage, starts the
 * server and puts its address in SERVER_PROPERTY. Each test then chooses whether the UDID service
 * can be bound and whether a session is stored, calls init, and pumps the main looper until the
 * listener sets initOk. Outcomes are read from the listener fields, the OperateCenter and
 * DeviceManager singletons and the server's hit counts. The tests cover live, ended and missing
 * sessions, a silent UDID service, the online config fallback, the intents that host calls start,
 * and a kept assist entry.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import cn.m4399.operate.control.accountcenter.AccountCenterManager;
import cn.m4399.operate.device.ApiConfig;
import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.device.OnlineConfigLoader;
import cn.m4399.recharge.utils.common.PreferenceStore;
import operate.stubserver.GameCenterUdidBinder;
import operate.stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class OperateCenterTest {
    private static final String UDID_ACTION = "com.m4399.gamecenter.aidl.channel.service";
    private StandInServer server;
    /**
     * Boxed so that it stays null until onInitFinished fires, which is what every idleUntil in
     * this class waits for.
     */
    private Boolean initOk;
    private User initUser;

    @Before
    public void setUp() throws Exception {
        // Singletons outlive a test in Robolectric's sandbox: a new run starts signed out.
        java.lang.reflect.Field showing = AccountCenterManager.class.getDeclaredField("sShowing");
        // The field is private and static, so it is opened by reflection and set on a null target.
        showing.setAccessible(true);
        showing.set(null, false);
        // The player allowed storage, which the start asks for
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        server = new StandInServer(0);
        server.start();
        System.setProperty(ApiConfig.SERVER_PROPERTY, server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(ApiConfig.SERVER_PROPERTY);
    }

    private void withoutGameCenter() {
        // Binding to the action fails, so the start goes on without a UDID from that service.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(UDID_ACTION);
    }

    private void withGameCenter(String udid) {
        // Binding the action within that package yields a GameCenterUdidBinder made with udid, and
        // the silent-service test passes null.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(UDID_ACTION).setPackage("com.m4399.gamecenter"),
                new ComponentName("com.m4399.gamecenter", "UdidService"), new GameCenterUdidBinder(udid));
    }

    private void storeSession(String state, String uid) {
        // Uses the same keys as a former run would have stored; the caller has already created the
        // account on the server and passes its state.
        PreferenceStore stored = new PreferenceStore(RuntimeEnvironment.getApplication(), "device");
        stored.putString("state", state);
        stored.putString("code", server.sessionCode(state));
        stored.putString("UID", uid);
    }

    private void init() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        OperateCenterConfig config = new OperateCenterConfig.Builder(game).setGameKey("test-game").build();
        // Only the first callback is recorded, and logout and account switches are ignored here.
        OperateCenter.getInstance().init(game, config, new OperateCenter.OnInitGloabListener() {
            @Override
            public void onInitFinished(boolean ok, User user) {
                initOk = ok;
                initUser = user;
            }

            @Override
            public void onUserAccountLogout(boolean fromUserCenter, int code) {
            }

            @Override
            public void onSwitchUserAccountFinished(boolean fromUserCenter, User user) {
            }
        });
    }

    /** Runs the main looper, where HTTP answers and timeouts arrive, until done or ms pass. */
    private void idleUntil(java.util.function.BooleanSupplier done, long ms) throws InterruptedException {
        for (long t = 0; t < ms && !done.getAsBoolean(); t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    @Test
    public void initWithAStoredLiveSessionReportsItsUser() throws Exception {
        withoutGameCenter();
        String state = server.addAccount("10001", "player1", "玩家一");
        storeSession(state, "10001");

        init();
        // Waits at most 5 s of real time; if init never reports, the assertions below fail on a
        // null initOk.
        idleUntil(() -> initOk != null, 5000);

        assertEquals(Boolean.TRUE, initOk);
        assertEquals("10001", initUser.getUid());
        assertEquals(state, initUser.getState());
        assertTrue(OperateCenter.getInstance().isLogin());
        // The stored session is checked with the server exactly once.
        assertEquals(1, server.hits("/oauth/check"));
    }

    @Test
    public void initWithAnEndedSessionFailsAndClearsIt() throws Exception {
        withoutGameCenter();
        String state = server.addAccount("10002", "player2", "玩家二");
        // The session is ended on the server only, so the device still holds it and init has to
        // find out by asking.
        server.expireSession(state);
        storeSession(state, "10002");

        init();
        idleUntil(() -> initOk != null, 5000);

        assertEquals(Boolean.FALSE, initOk);
        // A user object is still reported on failure, but it has no uid.
        assertNull(initUser.getUid());
        assertFalse(OperateCenter.getInstance().isLogin());
        // The failed check also empties the stored state, so the next start won't retry it.
        assertEquals("", DeviceManager.getInstance().getUserInfo().getState());
    }

    @Test
    public void initWithoutAStoredSessionAsksTheServerAndFails() throws Exception {
        // Without a stored session the server is still asked once, and the UDID comes from the
        // bound service.
        withGameCenter("20000abc");

        init();
        idleUntil(() -> initOk != null, 5000);

        assertEquals(Boolean.FALSE, initOk);
        assertEquals("20000abc", DeviceManager.getInstance().getDeviceInfo().getUdid());
        assertEquals(1, server.hits("/oauth/check"));
    }

    @Test
    public void aSilentGameCenterDelaysTheStartByTheUdidTimeout() throws Exception {
        withGameCenter(null);

        init();
        // After 1400 ms of looper time there is still no config request, which shows the start is
        // waiting on the UDID service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertEquals(0, server.hits("/game/config"));
        idleUntil(() -> initOk != null, 5000);

        assertNotNull(initOk);
        assertEquals("", DeviceManager.getInstance().getDeviceInfo().getUdid());
        // Once the wait runs out, the UDID is left empty and the start goes on to fetch the config
        // exactly once.
        assertEquals(1, server.hits("/game/config"));
    }

    @Test
    public void onlineConfigFallsBackToTheKeptCopy() throws Exception {
        withoutGameCenter();
        init();
        idleUntil(() -> initOk != null, 5000);
        // The first fetch saw the server's default name for this game key.
        assertEquals("示例游戏", DeviceManager.getInstance().getGameInfo().getGameName());

        server.setGameConfig("test-game", "game_name", "新名字");
        // The server now holds a new name but refuses config requests, so a loaded result can only
        // be the copy kept from init.
        server.setConfigAvailable(false);
        final JSONObject[] loaded = {null};
        new OnlineConfigLoader(RuntimeEnvironment.getApplication()).requestConfig(true, new OnlineConfigLoader.ConfigCallback() {
            @Override
            public void onConfigLoaded(JSONObject config) {
                loaded[0] = config;
            }

            @Override
            public void onConfigFailed() {
            }
        });
        idleUntil(() -> loaded[0] != null, 5000);

        assertEquals("示例游戏", loaded[0].optString("game_name"));
        // The game info still shows the old name, so the fallback did not pick up the server's new
        // value.
        assertEquals("示例游戏", DeviceManager.getInstance().getGameInfo().getGameName());
    }

    @Test
    public void theHostOpensTheGameCentresPagesAndReadsTheUser() throws Exception {
        withoutGameCenter();
        server.setGameConfig("test-game", "forums_id", "12");
        // Both ids are sent as strings in the config but are expected back as ints in the intent
        // extras (12 and 34).
        server.setGameConfig("test-game", "game_box_id", "34");
        storeSession(server.addAccount("10001", "player1", "玩家一"), "10001");
        init();
        idleUntil(() -> initOk != null, 5000);
        assertEquals("10001", OperateCenter.getInstance().getUserCopy().getUid());

        ComponentName router = new ComponentName("com.m4399.gamecenter", "Router");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(router);
        IntentFilter routes = new IntentFilter("com.m4399.gamecenter.action.ROUTER");
        routes.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers one activity that answers the router action in the default category, so
        // intents sent with that action resolve on this package manager.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(router, routes);
        // A separate activity, so that the intents read back are only the ones these two calls
        // started.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        OperateCenter.getInstance().openPostDetail(game, 56);
        Intent post = shadowOf(game).getNextStartedActivity();
        assertEquals("gamehub/post_detail", post.getStringExtra("routerUrl"));
        assertEquals(56, post.getIntExtra("intent.extra.gamehub.post.id", 0));
        assertEquals(12, post.getIntExtra("intent.extra.gamehub.forums.id", 0));
        OperateCenter.getInstance().openGameDetail(game);
        // The game detail intent carries the configured game_box_id, 34.
        assertEquals(34, shadowOf(game).getNextStartedActivity().getIntExtra("intent.extra.game.id", 0));
    }

    @Test
    public void anAssistEntryWithASecureLinkIsKept() throws Exception {
        withoutGameCenter();
        server.setGameConfig("test-game", "assist_list", java.util.List.of(
                java.util.Map.of("name", "攻略", "icon", "", "scheme", "https://127.0.0.1/strategy")));
        init();
        idleUntil(() -> initOk != null, 5000);
        String game = DeviceManager.getInstance().getGameInfo().toString();
        // The game info's text must still hold the entry's scheme after the start has processed
        // the config; the whole text is the failure message.
        assertTrue(game, game.contains("scheme='https://127.0.0.1/strategy'"));
    }
}
