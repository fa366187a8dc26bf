/*
 * Button that asks an AccountController for an SMS code and then counts down before it can be used
 * again. requestCode disables the button and hands a SendSmsCallback to the controller. On
 * success, that callback resets countdown and schedules a timer task at once and then every
 * second. The main-thread handler here updates the label for each message whose what is 1 until
 * countdown reaches zero. It then stops the timer, calls the finish listener and re-enables the
 * button.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.Button;

import java.util.Timer;
import java.util.TimerTask;

import cn.m4399.operate.control.accountcenter.AccountController;
import cn.m4399.recharge.utils.common.ResourceHelper;

/**
 * Send sms button with countdown.
 */
public class SendSmsButton extends Button {
    /**
     * Seconds left; the callback resets it to 60 on each successful request, and the handler
     * decrements it once per message.
     */
    int countdown = 60;
    Timer timer;
    TimerTask timerTask;
    Context context;
    CountdownFinishListener finishListener;

    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // Starting at 60, the label shows 60 down to 1 over 60 messages; the next message
                // finds zero and ends the countdown.
                if (countdown > 0) {
                    SendSmsButton.this.setEnabled(false);
                    SendSmsButton.this.setText(String.format("重新获取(%s)", countdown));
                    SendSmsButton.this.setTextColor(SendSmsButton.this.context.getResources().getColor(ResourceHelper.getColorId("m4399_ope_bind_hint")));
                    countdown--;
                } else {
                    stopCountdown();
                    // finishListener is assigned in requestCode, so this branch expects
                    // requestCode to have been called first.
                    finishListener.onFinish();
                    SendSmsButton.this.setEnabled(true);
                    SendSmsButton.this.setText("发送短信");
                    SendSmsButton.this.setTextColor(SendSmsButton.this.context.getResources().getColor(ResourceHelper.getColorId("m4399_ope_bind_label_gray")));
                }
            }
        }
    };

    public SendSmsButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public void requestCode(AccountController controller, String phoneNumber, String picCode, CountdownFinishListener listener) {
        // Disabled until the request result arrives.
        this.setEnabled(false);
        finishListener = listener;
        controller.requestSmsCode(phoneNumber, picCode, new SendSmsCallback(this));
    }

    /**
     * Nulling both fields means a repeated call, such as the one from the callback's failure path,
     * does nothing when no countdown is running.
     */
    public void stopCountdown() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        if (this.timerTask != null) {
            this.timerTask.cancel();
            this.timerTask = null;
        }
    }

    public interface CountdownFinishListener {
        void onFinish();
    }
}
