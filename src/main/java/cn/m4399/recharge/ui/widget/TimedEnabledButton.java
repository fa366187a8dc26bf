/*
 * Button that re-enables itself three seconds after being disabled through setEnabled(false);
 * disable and setEnabledNow change the state without scheduling that.
 */
package cn.m4399.recharge.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.Button;

public class TimedEnabledButton extends Button {

    /**
     * Message 0 re-enables the button, and because setEnabled(true) schedules nothing, the cycle
     * stops there. Each disable queues its own message, so earlier ones still fire.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                setEnabled(true);
            }
            return false;
        }
    });

    public TimedEnabledButton(Context context) {
        super(context);
    }

    public TimedEnabledButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        //  禁用后3秒自动恢复可用
        if (!enabled) {
            handler.sendEmptyMessageDelayed(0, 3000);
        }
    }

    @SuppressWarnings("unused")
    public void setEnabledNow(boolean enabled) {
        super.setEnabled(enabled);
    }

    public void disable() {
        super.setEnabled(false);
    }
}
