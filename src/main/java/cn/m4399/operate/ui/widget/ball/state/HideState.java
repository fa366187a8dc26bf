/*
 * Models the ball pushed to the screen edge after inactivity. attach arms a 60-second timer whose
 * Timeout leads to LockState; a touch restores ActiveState, a drag starts DragState and a long
 * press gives PressState. onStateChanged either switches to the lock icon at once or slides the
 * ball back out from the edge, then fades and renders the active state.
 */
package cn.m4399.operate.ui.widget.ball.state;

import android.os.Handler;

import cn.m4399.operate.ui.widget.ball.AssistView;
import cn.m4399.operate.ui.widget.ball.TimeoutScheduler;
import cn.m4399.operate.ui.widget.ball.TouchBallHandler.TouchAction;
import cn.m4399.operate.ui.widget.ball.TouchBallHandler.TouchListener;

/**
 * The AssistState when the float ball is hidden.
 */
public class HideState extends AssistState implements TimeoutScheduler {

    public HideState() {
        setLogo("m4399_ope_pop_logo_hide");
    }

    @Override
    public AssistState nextState(TouchAction action) {
        switch (action) {
            case Drag:
                return new DragState();
            case Touch:
                return new ActiveState();
            case LongPress:
                return new PressState();
            case Timeout:
                return new LockState();
            default:
                break;
        }
        return this;
    }

    @Override
    public void render(final AssistView assist) {
        assist.layoutPingText();
    }

    @Override
    public void onStateChanged(final AssistView assist, final AssistState current, TransitionDone
            done) {
        // hide -> lock, set icon and render.
        if (current instanceof LockState) {
            // Locking has no animation, and done is not invoked on this path.
            assist.setIcon(current.getLogo());
            current.render(assist);
            return;
        }
        // hide -> active, slide, then fade and render.
        if (current instanceof ActiveState) {
            assist.setIcon(current.getLogo());
            // The icon changes before the 150 ms slide starts, while the fade and render wait for
            // its end; done fires right after the slide is started.
            assist.playAnimation(createSlideAnimation(assist.getPosition()
                            .getPosition(), assist.getSize(),
                    new AnimationEnd() {

                        @Override
                        public void onEnd() {
                            assist.playAnimation(createFade());
                            current.render(assist);
                        }
                    }));
            done.onDone();
        }
    }


    @Override
    public void attach(final TouchListener listener, Handler
            timeoutHandler) {

        // Unlike ActiveState's task, this one does not remove itself from the handler after
        // reporting.
        timeoutTask = new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onTouchAction(TouchAction.Timeout);
                }
            }
        };
        timeoutHandler.postDelayed(timeoutTask, 60000L);
    }
}
