/*
 * Turns MotionEvents on the ball into TouchAction values for a TouchListener: handleTouch detects
 * the press, a move beyond 35 px, and the release as Click or Drop, handleDrag reports Drag and
 * Drop with screen coordinates, and handleLongPress reports LongPress. The moved and longPressed
 * flags carry state between events; a true answer to Touch or LongPress is stored as longPressed
 * and suppresses the Click on release.
 */
package cn.m4399.operate.ui.widget.ball;

import android.os.Handler;
import android.view.MotionEvent;

public class TouchBallHandler implements TimeoutScheduler {
    private float downX, downY;
    private boolean moved, longPressed;
    private TouchListener listener;

    /**
     * Only the listener is kept and the scheduler is ignored; it must be attached before any event
     * arrives.
     */
    @Override
    public void attach(TouchListener listener, Handler scheduler) {
        this.listener = listener;
    }

    protected boolean handleTouch(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_OUTSIDE) {
            return false;
        }
        float eventX = event.getX();
        float eventY = event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = eventX;
                downY = eventY;
                longPressed = listener.onTouchAction(TouchAction.Touch);
                break;
            case MotionEvent.ACTION_MOVE:
                // Either axis beyond 35 px from the press point marks a drag, e.g. 40 px right and
                // 0 down; moved stays true until handleDrag sees the release.
                if ((Math.abs(eventX - downX) > 35) || (Math.abs(eventY - downY) > 35)) {
                    moved = true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (moved) {
                    listener.onTouchAction(TouchAction.Drop);
                } else if (!longPressed) {
                    listener.onTouchAction(TouchAction.Click);
                }
                break;
            default:
                break;
        }
        // True once the gesture has passed the move threshold.
        return moved;
    }

    protected boolean handleDrag(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                int eventX = (int) event.getRawX();
                int eventY = (int) event.getRawY();

                listener.onTouchAction(TouchAction.Drag.withPosition(eventX, eventY));
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                moved = false;
                int rawX = (int) event.getRawX();
                int rawY = (int) event.getRawY();
                listener.onTouchAction(TouchAction.Drop.withPosition(rawX, rawY));
                break;
            default:
                break;
        }
        return false;
    }

    protected void handleLongPress() {
        longPressed = listener.onTouchAction(TouchAction.LongPress);
    }

    public enum TouchAction {
        Click, Touch, Drag, Drop, LongPress, Timeout;

        /**
         * Enum constants are singletons, so these coordinates are shared by every use of the
         * constant and overwritten by the next withPosition call.
         */
        public TouchAction withPosition(int x, int y) {
            rawX = x;
            rawY = y;
            return this;
        }

        int rawX, rawY;

        public int getRawX() {
            return rawX;
        }

        public int getRawY() {
            return rawY;
        }
    }

    public interface TouchListener {
        boolean onTouchAction(TouchAction action);
    }
}
