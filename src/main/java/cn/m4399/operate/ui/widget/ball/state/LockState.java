/*
 * Models the locked ball, which has no timer of its own. A long press shows an unlock toast and
 * returns ActiveState, while a touch only shows the lock prompt and keeps this state. Leaving for
 * ActiveState renders the new state at once, slides the ball out from the edge, then fades it.
 */
package cn.m4399.operate.ui.widget.ball.state;

import android.content.Context;

import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.ui.widget.ball.AssistView;
import cn.m4399.operate.ui.widget.ball.TouchBallHandler.TouchAction;
import cn.m4399.operate.util.ToastUtils;
import cn.m4399.recharge.utils.common.ResourceHelper;

/**
 * The AssistState when the float ball is locked.
 */
public class LockState extends AssistState {

    public LockState() {
        setLogo("m4399_ope_pop_logo_lock");
    }

    @Override
    public void onStateChanged(final AssistView assist, final AssistState current,
                               TransitionDone done) {
        // lock -> active, slide, then fade
        if (current instanceof ActiveState) {
            assist.setIcon(current.getLogo());
            current.render(assist);
            assist.playAnimation(createSlideAnimation(assist.getPosition().getPosition(),
                    assist.getSize(), new AnimationEnd() {

                        @Override
                        public void onEnd() {
                            // Uses the new state's createFade, which builds the same 3100 ms fade
                            // as this state's.
                            assist.playAnimation(current.createFade());
                        }
                    }));
            done.onDone();
        }
    }

    @Override
    public AssistState nextState(TouchAction action) {
        switch (action) {
            case LongPress:
                Context context = DeviceManager.getInstance().getFloatBall().getActivity();
                ToastUtils.show(context, ResourceHelper.getString("m4399_ope_pop_unlock_prompt"));
                return new ActiveState();
            // A prompt is shown only if the float ball has a ball clock that allows another click
            // today, and each prompt shown is counted; without a clock nothing happens.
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
        // Touch and any other action keep this same instance.
        return this;
    }

    @Override
    public void render(AssistView assist) {
        assist.showEmptyPing();
    }
}
