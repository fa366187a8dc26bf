/*
 * Runs the anti-addiction watch. On each foreground report from AntiBroadcast it adds interval
 * seconds to timeLast and, while watching, to the uid's dirty time in AntiPreferences. When
 * timeLast crosses a multiple of the server interval it posts tick, so HeartbeatManager sends a
 * heartbeat. HeartbeatManager answers through the AntiListener methods here, which show popups
 * through AntiView or start a CountdownTask on the shared scheduler. start does nothing until a
 * new uid is available, and destroy clears the state so the next start watches again.
 */
package cn.m4399.operate.control.anti;

import android.text.TextUtils;

import cn.m4399.operate.control.anti.entity.BubbleEntity;
import cn.m4399.operate.control.anti.entity.CountDownEntity;
import cn.m4399.operate.control.anti.entity.DialogEntity;
import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.util.MainHandler;

class AntiControllerImpl extends AntiController implements AntiListener {

    private final HeartbeatManager heartbeatManager;
    private final AntiView dialogController;
    private final AntiBroadcast broadcastWatcher;
    private final MainHandler scheduler = new MainHandler();
    /**
     * Seconds of foreground play sent as the heartbeat duration. It starts at 1 and is set to -1
     * by destroy.
     */
    private int timeLast = 1;
    private CountdownTask countdown;
    /**
     * Mirrors the latest background report; CountdownTask skips its steps while it is set, so
     * remaining time drains only in the foreground.
     */
    private boolean paused;
    /**
     * While set, bubbles and dialogs from later replies are dropped; only start clears it.
     */
    private boolean timeout;
    private boolean watching = false;
    private int interval = 5;
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            heartbeatManager.requestHeartbeat(timeLast);
        }
    };

    AntiControllerImpl() {
        dialogController = new AntiViewImpl(this);
        heartbeatManager = new HeartbeatManager(this);
        broadcastWatcher = new AntiBroadcast(this);
        broadcastWatcher.schedule();
    }

    private void markTimeout() {
        timeout = true;
        scheduler.post(tick);
    }

    @Override public void destroy() {
        AntiLogger.log("anti destroy");

        if (countdown != null) {
            countdown.cancel();
        }
        cancelPending();

        timeout = true;
        // A tick that still runs would send -1 as the duration; heartbeatManager.reset puts the
        // uid back to -1, so the next start sees a changed uid even for the same user.
        timeLast = -1;
        heartbeatManager.reset();
    }

    @Override public void restart() {
        destroy();
        start();
    }

    /**
     * Handle broadcast receiver.
     * If it's not in background, then cached his play time.
     */
    @Override public void onBackgroundChanged(boolean background) {
        paused = background;
        if (background) {
            return;
        }

        timeLast += interval;
        if (!watching) {
            return;
        }
        // Dirty time holds foreground seconds no reply has acknowledged yet; HeartbeatManager
        // zeroes it on replies and replays it when the first token for a uid arrives.
        AntiPreferences.addInt(heartbeatManager.currentUid(), interval);

        AntiLogger.log("timeLast=%s,interval=%s,offset=%s", timeLast, heartbeatManager.interval,
                       interval);
        // With the default server interval of 300, timeLast runs 1, 6, 11 and so on; the check
        // first passes at 301, since 301 % 300 = 1 < 5, then again at 601.
        if (timeLast % heartbeatManager.interval < interval) {
            scheduler.post(tick);
        }
    }

    @Override public void cancelPending() {
        heartbeatManager.setDisabled(false);
        watching = false;
    }

    @Override public void resetHeartbeat() {
        heartbeatManager.finish();
    }

    @Override public void stop() {
        timeLast = 1;
    }

    @Override public void postDelayed(Runnable task, long delayMillis) {
        scheduler.postDelayed(task, delayMillis);
    }

    @Override public void addDirtyTime(int dirty) {
        // Receives the stored dirty seconds when the first token arrives; the tick reports them
        // straight away.
        timeLast += dirty;
        scheduler.post(tick);

        AntiLogger.log("dirtyTime=%s,timeLast=%s", dirty, timeLast);
    }

    /**
     * Start watching the current user.
     */
    @Override public void start() {
        // updateUid is false for an empty uid or the uid already watched, so repeated start calls
        // for one user do nothing until destroy.
        if (!heartbeatManager.updateUid()) {
            // No new user to watch.
            return;
        }

        AntiLogger.log("start watch");

        broadcastWatcher.register();
        scheduler.cancelAll();
        dialogController.dismissAll();
        timeLast = 1;
        timeout = false;
        watching = true;
        heartbeatManager.setDisabled(false);
        scheduler.post(tick);
    }

    /**
     * Callbacks when dialog or bubble shows up.
     */

    @Override public void onBubble(BubbleEntity bubble) {
        AntiLogger.log("onBubbleShow->isTimeOut=%s,%s", bubble, timeout);
        if (TextUtils.isEmpty(bubble.getContent()) || timeout) {
            return;
        }

        dialogController.showBubble(bubble);
    }

    @Override public void onDialog(DialogEntity dialog) {
        if (timeout) {
            AntiLogger.log("onDialogShow->dialog show but timeout is true");
            watching = false;
            return;
        }

        boolean show = true;
        // A dialog marked as only-first is shown once per user
        if (dialog.isOnlyFirst()) {
            DeviceManager dm = DeviceManager.getInstance();
            // The flag is kept per uid in DeviceManager and set on first sight, so only the first
            // only-first dialog for a uid is shown.
            String key = dm.getUserInfo().getUid() + "_FIRST_INSTALL";
            show = !dm.getBoolean(key, false);
            dm.putBoolean(key, true);
        }
        AntiLogger.log("onDialogShow->show=%s,dialog=%s", show, dialog);

        if (show) {
            dialogController.showDialog(dialog);
        } else {
            // The popup hasn't shown, so continue heartbeat.
            heartbeatManager.finish();
        }
    }

    @Override
    public void onDialogWithTimeout(DialogEntity dialog, CountDownEntity countDown, int timeRemaining) {
        if (countdown != null) {
            countdown.cancel();
        }
        countdown = new CountdownTask(dialog, countDown, timeRemaining);
        // The 5000 ms period matches the five seconds each step takes off remain.
        scheduler.repeatForever(countdown, 5000L);
    }

    /**
     * Counts down the remaining play time and shows the reminders on the way.
     */
    private class CountdownTask implements Runnable {
        private final CountDownEntity countDown;
        private final DialogEntity dialog;
        private boolean cancelled;
        private int remain;

        CountdownTask(DialogEntity dialog, CountDownEntity countDown, int timeRemaining) {
            this.countDown = countDown;
            this.dialog = dialog;
            this.remain = timeRemaining;
        }

        void cancel() {
            cancelled = true;
            remain = 0;
            scheduler.cancel(this);
        }

        @Override public void run() {
            if (cancelled || paused) {
                return;
            }

            // Example: 600 remaining becomes 595. A positive index from findMoment shows that
            // entry's bubble, zero shows the final dialog and times out, and a negative index does
            // nothing.
            remain -= 5;
            AntiLogger.log("count down remain =%s", remain);
            int idx = AntiUtils.findMoment(remain, countDown.getMoments());
            if (idx > 0) {
                BubbleEntity bubble = countDown.getEntry(idx);
                if (bubble != null) {
                    dialogController.showBubble(bubble);
                }
            } else if (idx == 0) {
                // Show the dialog if close to timeout.
                dialogController.showDialog(dialog);
                cancelled = true;
                markTimeout();
            }
        }
    }
}
