/*
 * Implementations get the listener and the Handler in one attach call, and the Handler is what
 * delayed reports go through.
 */
package cn.m4399.operate.ui.widget.ball;

import android.os.Handler;

/**
 * Something that reports to the listener later through the scheduler: the touch handler, and the
 * ball states that time out (TouchAction.Timeout posted on the handler).
 */
public interface TimeoutScheduler {
    void attach(TouchBallHandler.TouchListener listener, Handler scheduler);
}
