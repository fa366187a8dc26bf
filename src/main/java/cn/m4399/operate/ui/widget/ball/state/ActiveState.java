/*
 * Models the float ball's normal, visible state. render shows the ping, and attach arms a 3-second
 * timer that reports a Timeout action. nextState sends a timeout to HideState, a drag to DragState
 * and a long press, after a toast, to PressState. onStateChanged runs the transition out of this
 * state, using the slide set built in AssistState.
 */
package cn.m4399.operate.ui.widget.ball.state;

import android.content.Context;
import android.os.Handler;
import android.view.animation.Animation;

import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.ui.widget.ball.AssistView;
import cn.m4399.operate.ui.widget.ball.TimeoutScheduler;
import cn.m4399.operate.ui.widget.ball.TouchBallHandler.TouchAction;
import cn.m4399.operate.ui.widget.ball.TouchBallHandler.TouchListener;
import cn.m4399.operate.util.ToastUtils;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceHelper;

/**
 * The AssistState when the assist view is active.
 */
public class ActiveState extends AssistState implements TimeoutScheduler {

    /**
     * The logo index comes from the logoStyle field, which is read from config before this body
     * runs; a style outside 0 to 3 throws ArrayIndexOutOfBoundsException.
     */
    public ActiveState() {
        setLogo(logoNames[logoStyle]);
    }

    @Override
    public void onStateChanged(final AssistView assist, final AssistState current,
                               TransitionDone done) {
        // active -> hide, slide, then show
        if (current instanceof HideState) {
            // The hide state's icon and render wait for the slide's end callback, while done fires
            // as soon as the animation has been started.
            Animation animationSet = createSlideSet(assist.getPosition().getPosition(),
                    assist.getSize(), new AnimationEnd() {
                        @Override
                        public void onEnd() {
                            assist.setIcon(current.getLogo());
                            current.render(assist);
                        }
                    });
            Logger.logDebug("enter the thread is:" + Thread.currentThread().getName());
            // Slide toward the screen edge.
            assist.playAnimation(animationSet);
            done.onDone();
        } else if (current instanceof PressState) {
            // Going to the pressed state clears running animations and applies the new icon and
            // render at once; done is not invoked on this path.
            assist.clearAnimations();
            assist.setIcon(current.getLogo());
            current.render(assist);
            return;
        } else {
            Logger.logDebug("assist not change");
        }
    }

    @Override
    public AssistState nextState(TouchAction action) {
        switch (action) {
            case Click:
                // A click keeps this same instance, as do Touch, Drop and any other action not
                // listed.
                break;
            case Drag:
                return new DragState();
            case Timeout:
                return new HideState();
            case LongPress:
                Context context = DeviceManager.getInstance().getFloatBall().getActivity();
                ToastUtils.show(context, ResourceHelper.getString("m4399_ope_pop_lock_touch_prompt"));
                return new PressState();
            default:
                break;
        }
        return this;
    }

    @Override
    public void render(AssistView assist) {
        assist.showPing();
    }

    @Override
    public void attach(final TouchListener listener, final Handler timeoutHandler) {
        timeoutTask = new Runnable() {
            @Override
            public void run() {
                Logger.logDebug("setEventReceiver the thread is:" + Thread.currentThread().getName());
                if (listener != null) {
                    listener.onTouchAction(TouchAction.Timeout);
                    // Removing itself drops any other pending post of this same runnable from the
                    // handler.
                    timeoutHandler.removeCallbacks(this);
                }
            }
        };
        // The task is kept in timeoutTask; with a null listener it still fires but reports
        // nothing.
        timeoutHandler.postDelayed(timeoutTask, 3000L);
    }
}
