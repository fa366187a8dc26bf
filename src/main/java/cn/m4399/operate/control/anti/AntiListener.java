/*
 * Lets AntiBroadcast and HeartbeatManager drive AntiControllerImpl without depending on the class
 * itself.
 */
package cn.m4399.operate.control.anti;

import cn.m4399.operate.control.anti.entity.BubbleEntity;
import cn.m4399.operate.control.anti.entity.CountDownEntity;
import cn.m4399.operate.control.anti.entity.DialogEntity;

/**
 * Receives events from the heartbeat handling and the screen state watcher.
 */
interface AntiListener {

    void onBackgroundChanged(boolean background);

    void onBubble(BubbleEntity bubble);

    void onDialog(DialogEntity dialog);

    void onDialogWithTimeout(DialogEntity dialog, CountDownEntity countDown, int timeRemaining);

    void cancelPending();

    void resetHeartbeat();

    void stop();

    void destroy();

    void postDelayed(Runnable task, long delayMillis);

    /**
     * Adds stored dirty seconds to the next reported duration and sends a heartbeat at once.
     */
    void addDirtyTime(int dirty);
}
