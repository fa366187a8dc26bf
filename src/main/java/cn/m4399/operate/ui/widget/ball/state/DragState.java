/*
 * Models the ball while it is dragged: each Drag action yields a fresh DragState and a Drop yields
 * ActiveState. No timer is scheduled, since the class does not implement TimeoutScheduler.
 */
package cn.m4399.operate.ui.widget.ball.state;

import cn.m4399.operate.ui.widget.ball.AssistView;
import cn.m4399.operate.ui.widget.ball.TouchBallHandler.TouchAction;

/**
 * The AssistState when the float ball is dragged.
 */
public class DragState extends AssistState {

    public DragState() {
        setLogo(logoNames[logoStyle]);
    }

    @Override
    public AssistState nextState(TouchAction action) {
        switch (action) {
            case Drag:
                return new DragState();
            case Drop:
                return new ActiveState();
            default:
                break;
        }
        return this;
    }

    @Override
    public void render(AssistView assist) {
    }

    @Override
    public void onStateChanged(AssistView assist, AssistState current, TransitionDone done) {
        if (current instanceof ActiveState) {
            // Dropping into the active state fades the ball; another drag only reapplies this
            // state's own logo.
            assist.playAnimation(createFade());
        } else if (current instanceof DragState) {
            assist.setIcon(getLogo());
        }
    }
}
