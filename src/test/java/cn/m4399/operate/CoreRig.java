/*
 * Base class for the tests of the core jobs. Before each test it resets static singletons by
 * reflection, makes the UDID service action unbindable and grants storage. It then starts a
 * StandInServer and puts its address in ApiConfig.SERVER_PROPERTY, and after each test it stops
 * the server and clears the property. init builds a game activity and starts the SDK with a
 * recorder listener. Every recorder proxy appends to calls, which next and assertNext read in
 * order through the seen cursor while they pump the main looper.
 */
package cn.m4399.operate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import cn.m4399.operate.control.accountcenter.AccountCenterManager;
import cn.m4399.operate.device.ApiConfig;
import cn.m4399.recharge.utils.common.PreferenceStore;
import com.welvaren.tempaccount.TempUserManager;
import operate.stubserver.CoreEndpoints;
import operate.stubserver.StandInServer;

/** For the tests of the core jobs: the stand-in server, a started SDK and a recorder of listener calls. */
public abstract class CoreRig {
    protected StandInServer server;
    protected CoreEndpoints core;
    protected Activity game;
    /**
     * A synchronized list, so that calls added from any thread don't race with the test's reads.
     */
    protected final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /**
     * Index of the first recorded call that next() has not yet handed out.
     */
    private int seen;

    @Before
    public void startServer() throws Exception {
        // Static fields survive between tests in the same sandbox, so they are reset before every
        // start.
        setStatic(AccountCenterManager.class, "sShowing", false);
        setStatic(TempUserManager.class, "manager", null);   // it keeps the first start's server
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.m4399.gamecenter.aidl.channel.service");
        // The player allowed storage, which the start asks for
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        server = new StandInServer(0);
        server.start();
        core = CoreEndpoints.of(server);
        // Set before any test calls init, and cleared in stopServer so that it doesn't leak into
        // later tests.
        System.setProperty(ApiConfig.SERVER_PROPERTY, server.baseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty(ApiConfig.SERVER_PROPERTY);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // Finds the field even if it is private and fails with NoSuchFieldException on a wrong
        // name; the null target in set works because the field is static.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** A live session of the server stored on the device, as a former run left it; returns its state. */
    protected String storeSession(String uid, String userName, String nick) {
        // Registers the account on the server, then writes its state, session code and uid under
        // the "device" preferences, where the next init finds them.
        String state = server.addAccount(uid, userName, nick);
        PreferenceStore stored = new PreferenceStore(RuntimeEnvironment.getApplication(), "device");
        stored.putString("state", state);
        stored.putString("code", server.sessionCode(state));
        stored.putString("UID", uid);
        return state;
    }

    /** Inits the SDK on a new game activity, signed in as uid (which init reports) unless it is null. */
    protected void init(String uid) throws Exception {
        if (uid != null) {
            // The user name is built from the uid, so uid 10001 gives "player10001".
            storeSession(uid, "player" + uid, "玩家");
        }
        game = Robolectric.buildActivity(Activity.class).setup().get();
        OperateCenter.getInstance().init(game, new OperateCenterConfig.Builder(game).setGameKey("test-game").build(),
                recorder(OperateCenter.OnInitGloabListener.class));
        // A signed-in start must report "onInitFinished:true", while with a null uid only the
        // method name is checked, so any flag passes.
        assertNext(uid == null ? "onInitFinished" : "onInitFinished:true");
    }

    /** A listener that records each call as "method:arg,arg". */
    @SuppressWarnings("unchecked")
    protected <T> T recorder(Class<T> type) {
        // A call such as onInitFinished(true, u) is recorded as "onInitFinished:true," followed by
        // String.valueOf(u), and a call with no arguments is just the method name; it returns
        // null, which suits void listener methods.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, m, args) -> {
            calls.add(m.getName() + (args == null ? "" : ":" + Arrays.stream(args).map(String::valueOf)
                    .collect(Collectors.joining(","))));
            return null;
        });
    }

    /** The next recorded call, once it came ("none" if none came). */
    protected String next() throws InterruptedException {
        idleUntil(() -> calls.size() > seen, 10000);
        // Waits up to 10 s for a new call, then hands it out and advances seen; if none came it
        // returns "none" and leaves seen where it was.
        return calls.size() > seen ? calls.get(seen++) : "none";
    }

    protected void assertNext(String prefix) throws InterruptedException {
        String call = next();
        // The call itself is the failure message, so a mismatch shows what actually came.
        Assert.assertTrue(call, call.startsWith(prefix));
    }

    /** Room on external storage and an installed APK, which the update check reads. */
    public static void updateStorage() throws Exception {
        // Equal total, free and available block counts make external storage look completely free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
        File installed = File.createTempFile("installed", ".apk");
        // Points the package's sourceDir at the temporary file, so reading the installed APK finds
        // a real file.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("cn.m4399.operate").applicationInfo.sourceDir = installed.getPath();
    }

    /** Runs the main looper for ms of its clock (in larger steps past 5 s), or until done. */
    protected static void idle(long ms, BooleanSupplier done) throws InterruptedException {
        // For example, ms = 10000 runs at most 40 steps of 250 ms, and ms = 3000 runs up to 300
        // steps of 10 ms; the 10 ms real sleep in each step gives background threads time to
        // answer.
        long step = ms > 5000 ? 250 : 10;
        for (long t = 0; t < ms && !done.getAsBoolean(); t += step) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            Thread.sleep(10);
        }
    }

    /** Runs the main looper, where HTTP answers arrive, until done or ms pass. */
    protected static void idleUntil(BooleanSupplier done, long ms) throws InterruptedException {
        // Each round advances the looper and the wall clock by 10 ms each, so ms = 5000 allows at
        // most 500 rounds.
        for (long t = 0; t < ms && !done.getAsBoolean(); t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }
}
