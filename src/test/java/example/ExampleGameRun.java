package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.m4399.operate.device.ApiConfig;
import cn.m4399.recharge.utils.common.PreferenceStore;
import operate.stubserver.GameCenterUdidBinder;
import operate.stubserver.StandInServer;

/**
 * Runs the example game under Robolectric against the stand-in server (README's run command):
 *   -Djob=init            the job to drive (init first; others run after it)
 *   -Dsession=live        start with a stored session that the server knows
 *   -Dgamecenter=UDID     have the game-center app's udid service answer UDID ("none": present but silent)
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGameRun {

    @Test
    public void run() throws Exception {
        StandInServer server = new StandInServer(0);
        server.start();
        System.setProperty(ApiConfig.SERVER_PROPERTY, server.baseUrl());
        try {
            String gameCenter = System.getProperty("gamecenter");
            Intent udidService = new Intent("com.m4399.gamecenter.aidl.channel.service").setPackage("com.m4399.gamecenter");
            if (gameCenter == null) {
                shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(udidService.getAction());
            } else {
                shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(udidService,
                        new ComponentName("com.m4399.gamecenter", "UdidService"),
                        new GameCenterUdidBinder("none".equals(gameCenter) ? null : gameCenter));
            }
            if ("live".equals(System.getProperty("session"))) {
                String state = server.addAccount("10001", "player1", "玩家一");
                PreferenceStore stored = new PreferenceStore(RuntimeEnvironment.getApplication(), "device");
                stored.putString("state", state);
                stored.putString("code", server.sessionCode(state));
                stored.putString("UID", "10001");
                stored.putString("USER_NAME", "player1");
            }

            // The player allows storage (self-update keeps the new APK there).
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
            ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
            game.runJob("init");
            idle(3000);
            String job = System.getProperty("job", "init");
            if (!"init".equals(job)) {
                game.runJob(job);
                idle(3000);
            }
        } finally {
            server.stop();
            System.clearProperty(ApiConfig.SERVER_PROPERTY);
        }
    }

    /** Runs the main looper (HTTP answers and the udid timeout arrive there) for about ms. */
    private static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
