/*
 * Each Timer firing reaches through callback.button to that button's handler and sends the empty
 * message 1, so the countdown step itself runs on the handler's thread.
 */
package cn.m4399.operate.ui.widget;

import java.util.TimerTask;

/**
 * One tick of the send-sms countdown: runs on the Timer's thread, so it only posts message 1 to
 * the button's main-thread handler.
 */
class CountdownTask extends TimerTask {
    final SendSmsCallback callback;

    CountdownTask(SendSmsCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.button.handler.sendEmptyMessage(1);
    }
}
