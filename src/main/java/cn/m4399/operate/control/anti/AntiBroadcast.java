/*
 * Works out whether play counts as background for the anti-addiction timer. schedule queues
 * heartTask through repeatForever with a 5000 ms period. Each run ORs screenOff with the process
 * importance check and hands the result to the listener, which counts foreground time from it.
 * register adds a receiver on the application context that keeps screenOff current; until it runs,
 * only the importance check applies.
 */
package cn.m4399.operate.control.anti;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.util.MainHandler;

import java.util.List;

/**
 * Watches the screen state and periodically reports whether the app is in the background.
 */
class AntiBroadcast {

    private final AntiListener listener;
    private boolean screenOff = false;
    private MainHandler scheduler = new MainHandler();
    private Runnable heartTask = new Runnable() {
        @Override public void run() {
            Context ctx = DeviceManager.getInstance().getContext();
            boolean background = screenOff;
            if (ctx != null) {
                background = screenOff || isAppInBackground(ctx);
            }
            AntiLogger.log("send heart background = %s", background);
            listener.onBackgroundChanged(background);
        }
    };
    private boolean registered = false;

    AntiBroadcast(AntiListener listener) {
        this.listener = listener;
    }

    /**
     * Finds the process named after this package and treats any importance other than
     * IMPORTANCE_FOREGROUND as background; a missing service, no matching process or any thrown
     * error counts as foreground.
     */
    private static boolean isAppInBackground(Context context) {
        try {
            ActivityManager am =
                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return false;
            List<ActivityManager.RunningAppProcessInfo> appProcesses =
                    am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.processName.equals(context.getPackageName())) {
                    return appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        } catch (Throwable e) {
            return false;
        }
        return false;
    }

    void schedule() {
        scheduler.repeatForever(heartTask, 5 * 1000);
    }

    void register() {
        if (registered) return;

        Context ctx = DeviceManager.getInstance().getContext();
        if (ctx == null) return;
        // The flag is set only once a context exists, so an early call can be retried while later
        // calls never add a second receiver.
        registered = true;

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.SCREEN_OFF");
        filter.addAction("android.intent.action.USER_PRESENT");
        AntiBroadcastReceiver receiver = new AntiBroadcastReceiver();
        ctx.getApplicationContext().registerReceiver(receiver, filter);
    }

    public class AntiBroadcastReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Only USER_PRESENT, sent after unlock, clears the flag, so a lit but still locked
            // screen counts as background.
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                screenOff = true;
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                screenOff = false;
            }
        }
    }
}
