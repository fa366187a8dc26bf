/*
 * Drives periodic telemetry. start reads two intervals from a JSON config and schedules a
 * HeartbeatTask and a GameStateWatcher on two single-thread scheduled executors, both starting at
 * once. It then registers a receiver that feeds screen-off and unlock broadcasts into the watcher
 * as pending state markers. stop undoes this: it unregisters the receiver, destroys the
 * anti-indulge control, clears the started flag and shuts both executors down. Because the flag is
 * static, a second start on any instance returns without scheduling anything until stop has run.
 */
package cn.m4399.operate.control.collect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.m4399.operate.device.DeviceManager;
import cn.m4399.recharge.utils.common.Logger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/*
 *
 *               游戏状态变迁
 *        采集 launch 和 foreground 数据
 *        按配置的时间间隔收集数据
 * */

public class DataCollector {
    /**
     * Static, so the guard spans every DataCollector in the process; only stop resets it.
     */
    private static boolean started = false;

    private ScheduledExecutorService heartbeatExecutor;
    private ScheduledExecutorService watcherExecutor;

    private Context context;
    private HeartbeatTask heartbeatTask;
    private GameStateWatcher gameWatcher;
    private GameStateBroadcastReceiver stateReceiver;

    /**
     * Turns the two filtered system broadcasts into marker strings that the watcher consumes on
     * its next scheduled run; any other action is ignored.
     */
    public class GameStateBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // The SCREEN_OFF marker makes the watcher's next run report APP_WILL_RESIGN_ACTIVE
                // and set its screen-off flag.
                gameWatcher.setLastState("SCREEN_OFF");
                Logger.logVerbose("Screen off...");
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                gameWatcher.setLastState("SCREEN_UNLOCK");
                Logger.logVerbose("Unlock keyguard...");
            }
        }
    }

    public DataCollector(Context context) {
        this.context = context;
        this.gameWatcher = new GameStateWatcher(context);
        this.heartbeatTask = new HeartbeatTask(context);
    }

    private void registerStateReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);

        stateReceiver = new GameStateBroadcastReceiver();
        // Registered on the application context so the receiver is not tied to an activity; stop
        // must unregister it on that same context.
        context.getApplicationContext().registerReceiver(stateReceiver, filter);
    }

    public void start(JSONObject configs) {
        if (started) return;
        started = true;

        // optInt falls back when a key is absent or not numeric, so an empty config {} gives a
        // heartbeat every 20 s and a watcher run every 5 s; scheduleAtFixedRate rejects a period
        // of zero or less with IllegalArgumentException.
        final int hbInterval = configs.optInt("heartbeat_time_interval", 20);
        final int scInterval = configs.optInt("gamewatcher_time_interval", 5);

        Logger.logVerbose("hbInterval : " + hbInterval + ", scInterval: " + scInterval);
        Logger.logError(DeviceManager.getInstance().getGameInfo().toString());

        watcherExecutor = Executors.newScheduledThreadPool(1);
        heartbeatExecutor = Executors.newScheduledThreadPool(1);

        // With an initial delay of 0, the first heartbeat and the first watcher run, which reports
        // the launch, happen immediately.
        heartbeatExecutor.scheduleAtFixedRate(heartbeatTask, 0, hbInterval, TimeUnit.SECONDS);
        watcherExecutor.scheduleAtFixedRate(gameWatcher, 0, scInterval, TimeUnit.SECONDS);

        registerStateReceiver();
    }

    public void stop() {
        try {
            if (null != stateReceiver) {
                // The receiver was registered on the application context
                context.getApplicationContext().unregisterReceiver(stateReceiver);
            }

            // Sits after the unregister call in the same try, so an IllegalArgumentException from
            // unregistering skips this destroy call.
            DeviceManager.getInstance().getAntiIndulgeControl().destroy();
        } catch (IllegalArgumentException ignore) {
            Logger.logVerbose("This broadcaster already unregisted.");
        } finally {
            // The finally block runs even when unregistering failed, so the flag is cleared;
            // shutdown cancels further periodic runs while letting a run already in progress
            // finish.
            stateReceiver = null;
            started = false;

            if (null != heartbeatExecutor) {
                heartbeatExecutor.shutdown();
            }
            if (null != watcherExecutor) {
                watcherExecutor.shutdown();
            }
        }
    }
}
