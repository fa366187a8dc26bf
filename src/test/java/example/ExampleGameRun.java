/*
 * Sets up a Robolectric device and the local server so the example activity can run one chosen
 * job, with the outcome read from standard output. run() prepares the server's game config, an
 * optional stored session and an optional game-center app. It always runs init, then the job given
 * by -Djob, and then calls report() to print started screens, the visible dialog and the last
 * toast. Every asynchronous answer is delivered through idle(), which advances and runs the main
 * looper in 20 ms steps.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import cn.m4399.operate.CoreRig;
import cn.m4399.operate.device.ApiConfig;
import cn.m4399.recharge.utils.common.PreferenceStore;
import cn.m4399.recharge.utils.common.ResourceHelper;
import operate.stubserver.CoreEndpoints;
import operate.stubserver.GameCenterUdidBinder;
import operate.stubserver.StandInServer;

/**
 * Runs the example game under Robolectric against the stand-in server (README's run command):
 *   -Djob=init            the job to drive (init first; others run after it)
 *   -Dsession=live        start with a stored session that the server knows
 *   -Dgamecenter=UDID     the game-center app is installed: its udid service answers UDID ("none": silent),
 *                         and its forum and router screens are there
 * After each job it prints what the job opened: the screens started, the dialog shown, the last toast.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGameRun {

    @Test
    public void run() throws Exception {
        // Port 0 picks a free port, and the property set next makes the SDK send its requests
        // here.
        StandInServer server = new StandInServer(0);
        server.start();
        System.setProperty(ApiConfig.SERVER_PROPERTY, server.baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        try {
            String gameCenter = System.getProperty("gamecenter");
            // This is the binding intent for the game-center udid service. Its package is set so
            // it resolves only to that app.
            Intent udidService = new Intent("com.m4399.gamecenter.aidl.channel.service").setPackage("com.m4399.gamecenter");
            if (gameCenter == null) {
                // With no -Dgamecenter the action is declared unbindable, so binding fails as on a
                // device without the app.
                shadowOf(app).declareActionUnbindable(udidService.getAction());
            } else {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(udidService,
                        new ComponentName("com.m4399.gamecenter", "UdidService"),
                        new GameCenterUdidBinder("none".equals(gameCenter) ? null : gameCenter));
                // Each screen is registered as an activity with a filter that has the default
                // category, because implicit activity intents resolve only through filters that
                // include CATEGORY_DEFAULT.
                for (String action : new String[]{"ROUTER", "FORUMS_DETAILS"}) {
                    ComponentName screen = new ComponentName("com.m4399.gamecenter", action);
                    IntentFilter filter = new IntentFilter("com.m4399.gamecenter.action." + action);
                    filter.addCategory(Intent.CATEGORY_DEFAULT);
                    shadowOf(app.getPackageManager()).addActivityIfNotPresent(screen);
                    shadowOf(app.getPackageManager()).addIntentFilterForActivity(screen, filter);
                }
            }
            if ("live".equals(System.getProperty("session"))) {
                // addAccount returns the session state, and the code stored next is asked of the
                // server for that same state, so both match on the server's side.
                String state = server.addAccount("10001", "player1", "玩家一");
                PreferenceStore stored = new PreferenceStore(app, "device");
                stored.putString("state", state);
                stored.putString("code", server.sessionCode(state));
                stored.putString("UID", "10001");
                stored.putString("USER_NAME", "player1");
            }
            // The server knows the game's forum, its page in the game centre and its web pages, and
            // offers a new version of it.
            String key = ExampleGameActivity.GAME_KEY;
            // The config is keyed by the same GAME_KEY that the activity puts in its config.
            server.setGameConfig(key, "forums_id", "12");
            server.setGameConfig(key, "game_box_id", "34");
            server.setGameConfig(key, "actions", Map.of("game_circle_wap", server.baseUrl() + "/recommend/page?kind=circle",
                    "gift_wap", server.baseUrl() + "/recommend/page?kind=gift",
                    "raiders_wap", server.baseUrl() + "/recommend/page?kind=strategy"));
            // The release file is 100000 random bytes from seed 1, and the fixed seed gives the
            // same bytes on every run.
            byte[] release = new byte[100000];
            new Random(1).nextBytes(release);
            CoreEndpoints.of(server).setRelease(app.getPackageName(), 99, "9.9", release, false, "新版本");

            // The player allows storage (self-update keeps the new APK there); the device has room.
            shadowOf(app).grantPermissions(
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
            CoreRig.updateStorage();
            // setup() takes the activity through create, start and resume before any job runs.
            ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
            game.runJob("init");
            // init's network answers arrive only while the looper runs, so there are 3000 ms of
            // idling before the job.
            idle(3000);
            String job = System.getProperty("job", "init");
            if (!"init".equals(job)) {
                // Toasts and dialogs from init are cleared so report() shows only what the chosen
                // job produced.
                ShadowToast.reset();
                ShadowDialog.reset();
                game.runJob(job);
                idle(3000);
                report();
            }
        } finally {
            // The server is stopped and the property cleared even when a step throws.
            server.stop();
            System.clearProperty(ApiConfig.SERVER_PROPERTY);
        }
    }

    /** Prints the screens started, the dialog shown (its texts) and the last toast; in the quit dialog, takes each entry. */
    private static void report() throws InterruptedException {
        printStartedAndToast();
        // Only the latest dialog is examined, and only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            List<TextView> texts = new ArrayList<>();
            collect(dialog.getWindow().getDecorView(), texts);
            StringBuilder shown = new StringBuilder();
            for (TextView text : texts) shown.append(" [").append(text.getText()).append(']');
            System.out.println("dialog: " + dialog.getClass().getSimpleName() + shown);
            // Each entry id is looked up through ResourceHelper. Entries that are not found or not
            // visible are skipped, and each tapped one gets its own idle and report.
            for (String entry : new String[]{"circle_view", "gift_view", "strategy_view"}) {
                View view = dialog.findViewById(ResourceHelper.getIdId(entry));
                if (view != null && view.getVisibility() == View.VISIBLE) {
                    System.out.println("tap " + entry);
                    view.performClick();
                    idle(500);
                    printStartedAndToast();
                }
            }
        }
    }

    private static void printStartedAndToast() {
        // Drains the queue of started intents: each getNextStartedActivity call removes one, so
        // each screen is printed once.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + started + " " + started.getExtras());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            // The toast is reset after printing, so a later call prints only a newer toast.
            ShadowToast.reset();
        }
    }

    private static void collect(View view, List<TextView> texts) {
        // A hidden view is skipped along with its whole subtree, so text inside an invisible
        // container is never listed. Empty TextViews are skipped too.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).length() > 0) texts.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** Runs the main looper (HTTP answers and the udid timeout arrive there) for about ms. */
    private static void idle(long ms) throws InterruptedException {
        // Each step advances the looper clock by 20 ms and also sleeps 20 ms of real time so
        // background threads can post their answers, so 3000 ms is 150 steps.
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
