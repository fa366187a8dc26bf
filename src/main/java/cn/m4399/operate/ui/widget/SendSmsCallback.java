package cn.m4399.operate.ui.widget;

import java.util.Timer;

import cn.m4399.operate.control.accountcenter.AccountController;
import cn.m4399.operate.util.ToastUtils;

/**
 * Handles the result of the sms code request.
 */
class SendSmsCallback implements AccountController.SmsCodeCallback {
    final SendSmsButton button;

    SendSmsCallback(SendSmsButton button) {
        this.button = button;
    }

    @Override
    public void onResult(boolean result, String data) {
        // Ignore the result once the button has no context.
        if (this.button.context == null) {
            return;
        }
        if (result) {
            // Start the countdown timer.
            this.button.timer = new Timer();
            this.button.timerTask = new CountdownTask(this);
            this.button.countdown = 60;
            this.button.timer.schedule(this.button.timerTask, 0, 1000);
        } else {
            // Cancel countdown and unlock sending button.
            this.button.stopCountdown();
            this.button.setEnabled(true);
            ToastUtils.show(this.button.context, data);
            this.button.finishListener.onFinish();
        }
    }
}
