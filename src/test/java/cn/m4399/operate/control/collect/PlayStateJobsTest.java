/*
 * Drives the play-state collection that init starts and checks what it reports to the test server.
 * While the game is in front it should report a launch action and heartbeats. Once the process is
 * reported in the background it should report a resign action and upload a crash log found on
 * disk, then delete that file. actions() reads back what the rig's core collected, and
 * collectors() finds the running DataCollector objects through their registered receivers so each
 * test can stop them in finally. Both tests first reset the static started flag and the static
 * last states, because an earlier init in the same JVM leaves them set.
 */
package cn.m4399.operate.control.collect;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import cn.m4399.operate.CoreRig;
import cn.m4399.operate.util.CrashHandler;

@RunWith(RobolectricTestRunner.class)
public class PlayStateJobsTest extends CoreRig {

    /**
     * Each collected record is an array whose first element is the action name. Order and repeats
     * are kept, so heartbeats stay countable.
     */
    private List<String> actions() {
        return core.collected().stream().map(a -> a[0]).collect(Collectors.toList());
    }

    /** The running collectors: nothing owns one to stop it, so each is found through its receiver. */
    private static List<DataCollector> collectors() throws Exception {
        List<DataCollector> found = new java.util.ArrayList<>();
        // The loop walks a copy of the registered receivers, so the reflection below reads a
        // snapshot rather than the live list.
        for (ShadowApplication.Wrapper w : new java.util.ArrayList<>(
                shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())) {
            if (w.broadcastReceiver instanceof DataCollector.GameStateBroadcastReceiver) {
                // this$0 holds an inner class's enclosing instance; reading it gives the
                // DataCollector that registered this receiver.
                Field outer = w.broadcastReceiver.getClass().getDeclaredField("this$0");
                outer.setAccessible(true);
                found.add((DataCollector) outer.get(w.broadcastReceiver));
            }
        }
        return found;
    }

    @Test
    public void initReportsLaunchAndHeartbeatsThenBackgroundAndSendsCrashLogs() throws Exception {
        // one collector per process (an earlier init in this JVM started it): the flag and the
        // states are static
        setStatic(DataCollector.class, "started", false);
        setStatic(GameStateWatcher.class, "lastState", "APP_DID_FINISH_LAUNCHING");
        HeartbeatTask.state = "APP_DID_FINISH_LAUNCHING";
        // A watcher interval of 1 makes heartbeats arrive within the waits below.
        server.setGameConfig("test-game", "gamewatcher_time_interval", 1);
        init(null);
        try {
            idleUntil(() -> actions().containsAll(List.of("APP_DID_FINISH_LAUNCHING", "APP_HEARTBEAT")), 20000);
            assertTrue(actions().contains("APP_DID_FINISH_LAUNCHING"));
            assertTrue(actions().contains("APP_HEARTBEAT"));
            // Nothing reports the process in the background yet, so no resign action may have been
            // sent.
            assertFalse(actions().contains("APP_WILL_RESIGN_ACTIVE"));

            // The crash log is placed in CrashHandler's log directory before the background
            // switch; the test expects it uploaded and then removed.
            File log = new File(CrashHandler.getLogDir(), "m4399OperateSDK-crash-1.txt");
            log.getParentFile().mkdirs();
            Files.write(log.toPath(), "error_msg=boom".getBytes());
            // A single process entry for the game's package at background importance is what
            // should trigger the resign action.
            ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                    game.getPackageName(), 1, null);
            process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
            shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE))
                    .setProcesses(Collections.singletonList(process));
            // Both conditions are awaited, since the upload and deletion of the log may land after
            // the action itself.
            idleUntil(() -> actions().contains("APP_WILL_RESIGN_ACTIVE") && !log.exists(), 5000);

            assertTrue(actions().contains("APP_WILL_RESIGN_ACTIVE"));
            assertFalse(log.exists());
            assertTrue(core.crashReports().contains("error_msg=boom"));
        } finally {
            // Every collector found is stopped, so none keeps running into the next test.
            for (DataCollector c : collectors()) c.stop();
        }
    }

    @Test
    public void aStoppedCollectionStartsAgainWithTheNextStart() throws Exception {
        setStatic(DataCollector.class, "started", false);
        setStatic(GameStateWatcher.class, "lastState", "APP_DID_FINISH_LAUNCHING");
        HeartbeatTask.state = "APP_DID_FINISH_LAUNCHING";
        init(null);
        idleUntil(() -> actions().contains("APP_HEARTBEAT"), 20000);
        // Exactly one collector after init: a second one would double every report.
        assertEquals(1, collectors().size());
        for (DataCollector c : collectors()) c.stop();
        // Heartbeats counted after stop form the baseline that the restarted collection must
        // exceed.
        long heartbeats = actions().stream().filter("APP_HEARTBEAT"::equals).count();

        // The second init comes without resetting the static started flag, so it checks that stop
        // alone lets the next start run again.
        init(null);
        try {
            idleUntil(() -> actions().stream().filter("APP_HEARTBEAT"::equals).count() > heartbeats, 20000);
            assertEquals(1, collectors().size());
            assertTrue(actions().stream().filter("APP_HEARTBEAT"::equals).count() > heartbeats);
        } finally {
            for (DataCollector c : collectors()) c.stop();
        }
    }
}
