/*
 * Base class for the account-job tests. On top of CoreRig it adds an init with a named listener
 * that records the init result and the host events (logout codes and switched users). It also adds
 * helpers to move through screens: nextScreen waits for and builds the activity the game started,
 * and signInOnPage submits the server's login form and hands the callback URL to the login web
 * view's client. openIdBindPage shows the real-name fragment, and endpoint reads a route from the
 * server's table. Tests call init first, which waits until onInitFinished fires.
 */
package cn.m4399.operate.control.accountcenter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.m4399.operate.CoreRig;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.User;
import cn.m4399.operate.ui.activity.LoginActivity;
import cn.m4399.operate.ui.fragment.IDBindFragment;
import cn.m4399.recharge.utils.common.ResourceHelper;
import operate.stubserver.StandInServer;

/** Starts the stand-in server and the SDK on a game activity, as the host does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AccountJobsBase extends CoreRig {
    Boolean initOk;
    /**
     * Logout codes (Integer) and switched users (User) are mixed in the order they arrived.
     */
    final List<Object> hostEvents = new ArrayList<>();
    /**
     * Holds ok, code and user from the latest login callback, and stays null until the first one.
     */
    Object[] loginResult;

    /**
     * Each callback writes a new array, so the latest login replaces any earlier one.
     */
    final OperateCenter.OnLoginFinishedListener loginListener = (ok, code, user) -> loginResult = new Object[]{ok, code, user};

    /** A live session of the server stored on the device, as a former run left it. */
    String storeSession(String uid, String name) {
        // The name serves as both the user name and the nickname.
        return storeSession(uid, name, name);
    }

    void init() throws InterruptedException {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        OperateCenterConfig config = new OperateCenterConfig.Builder(game).setGameKey("test-game").build();
        OperateCenter.getInstance().init(game, config, new OperateCenter.OnInitGloabListener() {
            @Override
            public void onInitFinished(boolean ok, User user) {
                initOk = ok;
            }

            @Override
            public void onUserAccountLogout(boolean fromUserCenter, int code) {
                hostEvents.add(code);
            }

            @Override
            public void onSwitchUserAccountFinished(boolean fromUserCenter, User user) {
                hostEvents.add(user);
            }
        });
        // If init never reports within 10 s, this returns anyway with initOk still null.
        idleUntil(() -> initOk != null);
    }

    /** Runs the main looper, where HTTP answers arrive, until done (at most 10 s). */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int t = 0; t < 10000 && !done.getAsBoolean(); t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** The screen the game activity was asked to start, built and shown. */
    <T extends Activity> T nextScreen(Class<T> type) throws InterruptedException {
        // Peeks so that the wait doesn't consume the intent, then takes it on the next line.
        idleUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent intent = shadowOf(game).getNextStartedActivity();
        // If another screen was started, the assertion fails and shows that intent.
        assertTrue(String.valueOf(intent), intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static WebView webView(LoginActivity login) {
        return login.findViewById(ResourceHelper.getIdId("webview_browser"));
    }

    /** The user fills in the server's login form; the page goes on to the callback URL, which the web view is asked to load. */
    void signInOnPage(LoginActivity login, String name, String password) throws Exception {
        // The form is submitted directly over HTTP and not in the web view; the name and password
        // go into the query unencoded, so they must be URL-safe.
        String page = get(server.baseUrl() + "/oauth/login/submit?game_key=test-game&username=" + name + "&password=" + password);
        // Takes the first url=... value up to its closing quote; if none is found, the whole page
        // is the failure message.
        Matcher next = Pattern.compile("url=([^\"]+)\"").matcher(page);
        assertTrue(page, next.find());
        WebView web = webView(login);
        // The HTML-escaped ampersands are turned back before the URL is given to the client, as if
        // the web view itself had navigated to it.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next.group(1).replace("&amp;", "&"));
    }

    /** The real-name page, as its opener shows it (with its arguments) over a page of the SDK. */
    static View openIdBindPage() {
        FragmentActivity page = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        IDBindFragment fragment = new IDBindFragment();
        Bundle args = new Bundle();
        args.putBoolean("show_cancel", false);
        args.putBoolean("should_activate", false);
        fragment.setArguments(args);
        // commitNow attaches the fragment at once, so its view exists when it is returned.
        page.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment.getView();
    }

    static <V extends View> V view(View root, String id) {
        return root.findViewById(ResourceHelper.getIdId(id));
    }

    static String get(String url) throws Exception {
        // Reads the whole body as UTF-8 and closes the stream even when reading fails.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The stand-in's own endpoint for the path (to wrap it). */
    @SuppressWarnings("unchecked")
    StandInServer.Endpoint endpoint(String path) throws Exception {
        // The route table is a private field read by reflection, and an unknown path gives null.
        Field routes = StandInServer.class.getDeclaredField("routes");
        routes.setAccessible(true);
        return ((Map<String, StandInServer.Endpoint>) routes.get(server)).get(path);
    }
}
