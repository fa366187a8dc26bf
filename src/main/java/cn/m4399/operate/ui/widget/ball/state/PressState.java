/*
 * Models the ball after a long press, shown with the lock logo. attach arms a 3-second timer whose
 * Timeout turns it into LockState, a second long press unlocks back to ActiveState with a toast,
 * and touches only show the daily-limited lock prompt. onStateChanged slides the ball toward the
 * edge when locking and fades it when unlocking.
 */
package cn.m4399.operate.ui.widget.ball.state;

import android.content.Context;
import android.os.Handler;

import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.ui.widget.ball.AssistView;
import cn.m4399.operate.ui.widget.ball.TimeoutScheduler;
import cn.m4399.operate.ui.widget.ball.TouchBallHandler.TouchAction;
import cn.m4399.operate.ui.widget.ball.TouchBallHandler.TouchListener;
import cn.m4399.operate.util.ToastUtils;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceHelper;

/**
 * The AssistState after a long press on the float ball.
 */
public class PressState extends AssistState implements TimeoutScheduler {

    public PressState() {
        setLogo("m4399_ope_pop_logo_lock");
    }

    @Override
    public void onStateChanged(final AssistView assist, final AssistState current,
                               TransitionDone done) {
        // press -> lock, slide, then set icon
        if (current instanceof LockState) {
            // The lock icon is applied only when the slide set ends, but the new state renders and
            // done fires right after the animation starts.
            assist.playAnimation(createSlideSet(assist.getPosition().getPosition(),
                    assist.getSize(),
                    new AnimationEnd() {
                        @Override
                        public void onEnd() {
                            assist.setIcon(current.getLogo());
                        }
                    }));
            current.render(assist);
            done.onDone();
        } else if (current instanceof ActiveState) {// press -> active, fade
            // Unlocking swaps the icon, fades and renders at once; done is not invoked here.
            assist.setIcon(current.getLogo());
            assist.playAnimation(createFade());
            current.render(assist);
        } else {
            Logger.logDebug("assist not change");
        }
    }

    @Override
    public AssistState nextState(TouchAction action) {
        switch (action) {
            case LongPress:
                Context context = DeviceManager.getInstance().getFloatBall().getActivity();
                ToastUtils.show(context, ResourceHelper.getString("m4399_ope_pop_unlock_prompt"));
                return new ActiveState();
            case Timeout:
                return new LockState();
            case Touch:
                // show the lock prompt.
                if (null != DeviceManager.getInstance().getFloatBall().getBallClock()) {
                    if (DeviceManager.getInstance().getFloatBall().getBallClock().canClickToday()) {
                        Context toastContext = DeviceManager.getInstance().getFloatBall().getActivity();
                        ToastUtils.show(toastContext, ResourceHelper.getString("m4399_ope_pop_lock_touch_prompt"));
                        DeviceManager.getInstance().getFloatBall().getBallClock().countClickToday();
                    }
                }
                break;
            default:
                break;
        }
        return this;
    }

    @Override
    public void render(AssistView assist) {
        assist.showLockedPing();
    }

    @Override
    public void attach(final TouchListener listener, Handler timeoutHandler) {
        // The runnable is posted directly and not kept in timeoutTask, so that field stays null
        // for this state; a null listener makes it do nothing.
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onTouchAction(TouchAction.Timeout);
                }
            }
        }, 3000L);
    }
}
