/*
 * Floating ball view that sits in its own window over an activity, showing either a logo or a ping
 * readout, handing touches to a TouchBallHandler and keeping its window clamped to the screen.
 * attach must run first: it finds the child views, adds this view to the WindowManager at the
 * stored AssistPosition and, when ping is enabled, starts a thread that pings the configured host
 * about once a second and posts message 1001 to a main-looper handler. refreshPing then swaps
 * between logo and ping layout, recolours the readout and re-renders the current ball state, while
 * the show*Ping methods style the text and lock icon for each edge. moveTo snaps to an edge,
 * updatePosition clamps and applies coordinates, and release stops the ping loop.
 */
package cn.m4399.operate.ui.widget.ball;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.ui.widget.RotateTextView;
import cn.m4399.operate.ui.widget.ball.state.HideState;
import cn.m4399.operate.ui.widget.ball.state.LockState;
import cn.m4399.operate.util.PingUtils;
import cn.m4399.recharge.utils.common.DeviceHelper;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceHelper;

/**
 * 悬浮球
 */
public class AssistView extends RelativeLayout {

    private ImageView logoView;
    private ImageView dotView;
    /**
     * Ping number view; its rotation, padding and background alpha change with the display style
     * chosen by the show*Ping and layoutPingText methods.
     */
    private RotateTextView pingTextView;
    private RelativeLayout pingLayout;
    private WindowManager windowManager;
    /**
     * Notified once from onMeasure, when the ball's size first becomes positive.
     */
    private SizeListener sizeListener;

    /**
     * Shared position model: supplies screen size, edge resolution, window params and focus flags,
     * and stores and saves the final coordinates.
     */
    private AssistPosition position;
    private TouchBallHandler touchHandler;
    /**
     * Long press on either the logo or the ping layout goes to the touch handler; returning true
     * consumes it so no click follows.
     */
    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            touchHandler.handleLongPress();
            return true;
        }
    };
    /**
     * Last animation given to playAnimation; refreshPing replays it when switching between logo
     * and ping layout.
     */
    private Animation animation;

    /**
     * Set by moveTo so that the following updatePosition also saves the position; direct calls to
     * updatePosition leave it false and save nothing.
     */
    private boolean pendingUpdate;

    /**
     * Ball width in pixels, 0 until a measure yields a positive logo width; updatePosition uses
     * half of it to keep the ball's centre on screen.
     */
    private int size = 0;
    /**
     * Last logo resource name applied by setIcon, used to ignore one particular state switch.
     */
    private String iconName = "";

    /**
     * Volatile so the ping thread sees release setting it to null and leaves its loop.
     */
    private volatile Runnable pingRunnable;
    /**
     * Latest ping in ms, written by the ping thread and restored by refreshPing; -1 means no
     * reading yet, and 0 or less counts as a failed reading.
     */
    private int ping = -1;
    private PingReceiver pingReceiver;
    /**
     * Time of the first failed reading in a run of failures, 0 while readings succeed.
     */
    private long pingStartTime = 0;
    /**
     * Last successful ping, used to keep showing a value through failures shorter than 3 seconds;
     * -1 until the first success.
     */
    private int prePing = -1;
    /**
     * Lock icon added into the ping layout by showLockedPing or showEmptyPing and removed again by
     * showPing and layoutPingText.
     */
    private ImageView lockView;

    /**
     * Runs on the main looper so refreshPing can touch views; message 1001 arrives from the ping
     * thread after each reading.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1001) {
                refreshPing();
            }
            super.handleMessage(msg);
        }
    };

    public interface SizeListener {
        public void onSizeReady();
    }

    public interface PingReceiver {
        public void onPing(int ping);
    }

    public AssistView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        pendingUpdate = false;
    }

    /**
     * Applies the latest reading on the main thread. A success stores it in prePing, clears the
     * failure timer, swaps logo for ping layout if needed, recolours and lets the ball state
     * redraw. A failure with no earlier success shows the logo; with an earlier success the old
     * value is kept for 3 seconds, after which the ping layout is hidden.
     */
    private void refreshPing() {
        if (this.ping <= 0) {
            // Only the first failure of a run stamps the start time; later failures measure from
            // it.
            if (pingStartTime == 0)
                pingStartTime = System.currentTimeMillis();
            long newTime = System.currentTimeMillis();
            if (prePing == -1) {
                pingLayout.clearAnimation();
                pingLayout.setVisibility(View.GONE);
                logoView.setVisibility(View.VISIBLE);
            }else if ((newTime - pingStartTime)/1000 >= 3 && pingLayout.getVisibility() == View.VISIBLE) {
                Logger.logDebug("AssistView 超过3s，mPrePingValue="+prePing + "===mPingRe.getVisibility()=" + pingLayout.getVisibility());
                pingLayout.clearAnimation();
                pingLayout.setVisibility(View.GONE);
                playAnimation(animation);
                logoView.setVisibility(View.VISIBLE);
            }else if ((newTime - pingStartTime)/1000 < 3) {
                // Within 3 s of the first failure, fall back to the last good value and skip the
                // listener; a first failure at 10000 ms and a check at 12999 ms gives 2999/1000 =
                // 2, so the old value stays, while at 13000 ms the previous branch hides the ping
                // layout.
                this.ping = prePing;
                return;
            }
        } else {
            // A good reading ends any failure run by clearing the start time.
            prePing = ping;
            pingStartTime = 0;
            logoView.clearAnimation();
            // Views are switched only when the logo is showing, so the animation does not replay
            // on every reading.
            if (logoView.getVisibility() == View.VISIBLE) {
                playAnimation(animation);
                logoView.setVisibility(View.GONE);
                pingLayout.setVisibility(View.VISIBLE);
            }

            updatePingBackground();

            // Let the current float ball state, if any, redraw this view with the new value.
            if (DeviceManager.getInstance().getFloatBall().getState() != null)
                DeviceManager.getInstance().getFloatBall().getState().render(this);
        }

        // Listeners also receive failed values once the 3-second grace has passed, or when there
        // was never a success.
        if (pingReceiver != null) {
            pingReceiver.onPing(ping);
        }
    }

    /**
     * Colour comes from the game info thresholds: below the green limit is green, below the orange
     * limit orange, otherwise red; with limits 100 and 200, a ping of 150 gives orange.
     */
    private void updatePingBackground() {
        if (ping < DeviceManager.getInstance().getGameInfo().getPingGreenLimit())
            pingTextView.setBackgroundResource(ResourceHelper.getDrawableId("m4399_ope_ping_green"));
        else if (ping < DeviceManager.getInstance().getGameInfo().getPingOrangeLimit()) {
            pingTextView.setBackgroundResource(ResourceHelper.getDrawableId("m4399_ope_ping_orange"));
        } else
            pingTextView.setBackgroundResource(ResourceHelper.getDrawableId("m4399_ope_ping_red"));
    }

    public void setPingReceiver(PingReceiver pingReceiver) {
        this.pingReceiver = pingReceiver;
    }

    /**
     * True only when pinging is enabled and a reading has arrived, since ping starts at -1; each
     * show*Ping and layoutPingText method does nothing otherwise.
     */
    public boolean shouldShowPing() {
        return DeviceManager.getInstance().getGameInfo().isPingEnabled() && ping > -1;
    }

    /**
     * Upright readout with a unit line and an opaque background; removes any lock icon left by the
     * locked styles.
     */
    public void showPing() {
        if (!shouldShowPing())
            return;
        if (lockView != null) {
            pingLayout.removeView(lockView);
            lockView = null;
        }

        pingTextView.setDegrees(0);
        pingTextView.setPadding(0, 0, 0, 0);
        pingTextView.setText(ping + "\nms");
        if (pingTextView.getBackground() != null) {
            pingTextView.getBackground().setAlpha(255);
        }
    }

    /**
     * Compact readout for a ball at a screen edge: text turned 90 degrees on the left and 270 on
     * the right, padding that depends on the edge, and a background at alpha 180 of 255.
     */
    public void layoutPingText() {
        if (!shouldShowPing())
            return;
        if (lockView != null) {
            pingLayout.removeView(lockView);
            lockView = null;
        }

        pingTextView.setText(ping + "");
        if (position.getPosition() == OperateCenterConfig.PopWinPosition.POS_LEFT) {
            pingTextView.setDegrees(90);
            pingTextView.setPadding(0, 0, 0, ResourceHelper.dpToPx(18));
        } else if (position.getPosition() == OperateCenterConfig.PopWinPosition.POS_RIGHT) {
            pingTextView.setDegrees(270);
            pingTextView.setPadding(0, 0, 0, ResourceHelper.dpToPx(18));
        } else if (position.getPosition() == OperateCenterConfig.PopWinPosition.POS_TOP) {
            pingTextView.setPadding(0, ResourceHelper.dpToPx(12), 0, 0);
        } else if (position.getPosition() == OperateCenterConfig.PopWinPosition.POS_BOTTOM) {
            pingTextView.setPadding(0, 0, 0, ResourceHelper.dpToPx(18));
        }
        if (pingTextView.getBackground() != null) {
            pingTextView.getBackground().setAlpha(180);
        }
    }

    /**
     * Shows the value with a small lock icon centred above it, reusing an existing icon and only
     * updating its layout.
     */
    public void showLockedPing() {
        if (!shouldShowPing())
            return;
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(ResourceHelper.dpToPx(8f), ResourceHelper.dpToPx(8f));
        layout.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        layout.setMargins(0, ResourceHelper.dpToPx(20f), 0, 0);
        if (lockView != null) {
            lockView.setLayoutParams(layout);
        } else {
            lockView = new ImageView(getContext());
            lockView.setLayoutParams(layout);
            lockView.setImageResource(ResourceHelper.getDrawableId("m4399_ope_ping_lock"));
            pingLayout.addView(lockView);
        }
        pingTextView.setText(ping + "");

        pingTextView.setDegrees(0);
        pingTextView.setPadding(0, ResourceHelper.dpToPx(8f), 0, 0);

        if (pingTextView.getBackground() != null) {
            pingTextView.getBackground().setAlpha(180);
        }
    }

    /**
     * Shows only the lock icon with the text cleared, placed by edge: centred horizontally with a
     * top margin for top and any other edge, centred vertically with a left margin for left and
     * right.
     */
    public void showEmptyPing() {
        if (!shouldShowPing())
            return;
        pingTextView.setText("");

        // New params are built on each call and applied after the edge rules, so an existing icon
        // is repositioned too.
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(ResourceHelper.dpToPx(8f), ResourceHelper.dpToPx(8f));
        if (lockView == null) {
            lockView = new ImageView(getContext());
            lockView.setLayoutParams(layout);
            lockView.setImageResource(ResourceHelper.getDrawableId("m4399_ope_ping_lock"));
            pingLayout.addView(lockView);
        }

        if (position.getPosition() == OperateCenterConfig.PopWinPosition.POS_TOP) {
            layout.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            layout.setMargins(0, ResourceHelper.dpToPx(33f), 0, 0);
        } else if (position.getPosition() == OperateCenterConfig.PopWinPosition.POS_LEFT) {
            layout.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            layout.setMargins(ResourceHelper.dpToPx(33f), 0, 0, 0);
        } else if (position.getPosition() == OperateCenterConfig.PopWinPosition.POS_RIGHT) {
            layout.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            layout.setMargins(ResourceHelper.dpToPx(20f), 0, 0, 0);
        } else {
            layout.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            layout.setMargins(0, ResourceHelper.dpToPx(20f), 0, 0);
        }
        lockView.setLayoutParams(layout);

        if (pingTextView.getBackground() != null) {
            pingTextView.getBackground().setAlpha(180);
        }

    }

    /**
     * Binds this UI to the window
     *
     * @param activity activity
     * @param handler  The touch event handler
     */
    public void attach(Activity activity, TouchBallHandler handler, AssistPosition position, SizeListener sizeListener) {
        touchHandler = handler;
        this.position = position;

        // Child views must already be inflated into this layout, since they are found by id here
        // and every other method relies on them.
        logoView = (ImageView) findViewById(ResourceHelper.getIdId("pop_window_logo"));
        dotView = (ImageView) findViewById(ResourceHelper.getIdId("pop_dot"));
        pingTextView = (RotateTextView) findViewById(ResourceHelper.getIdId("ping_num_tv"));
        pingLayout = (RelativeLayout) findViewById(ResourceHelper.getIdId("ping_re"));

        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        // Window params are built from the activity window's token and placed at the stored
        // coordinates.
        WindowManager.LayoutParams layoutParams = this.position.createLayoutParams(activity.getWindow().getDecorView()
                .getWindowToken());
        layoutParams.x = this.position.getPosX();
        layoutParams.y = this.position.getPosY();
        windowManager.addView(this, layoutParams);
        this.sizeListener = sizeListener;
        // Both views share one listener so a long press acts the same whether logo or ping is
        // showing.
        logoView.setOnLongClickListener(longClickListener);
        pingLayout.setOnLongClickListener(longClickListener);

        if (DeviceManager.getInstance().getGameInfo().isPingEnabled()) {
            // The loop runs on its own thread: it stores each ping result, sleeps about a second
            // and posts message 1001 so refreshPing runs on the main thread; it ends once release
            // clears pingRunnable.
            pingRunnable = new Runnable() {
                @Override
                public void run() {
                    while (pingRunnable!=null) {
                        ping = PingUtils.ping(getContext(), DeviceManager.getInstance().getGameInfo().getPingHost());
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        AssistView.this.handler.sendEmptyMessage(1001);
                    }
                }
            };

            new Thread(pingRunnable).start();
        }


    }


    /**
     * Sets the logo drawable by resource name, but a switch from the lock-state logo straight to
     * the hide-state logo is ignored, keeping the lock logo and leaving iconName unchanged.
     */
    public void setIcon(String icResName) {

        Logger.logVerbose("icResName=" + icResName);

        if (iconName.equals(new LockState().getLogo()) && icResName.equals(new HideState().getLogo())) {
            Logger.logVerbose("this bug comes:mPreIconName=" + iconName + ",icResName=" + icResName);
            return;
        }
        logoView.setImageResource(ResourceHelper.getDrawableId(icResName));
        iconName = icResName;
    }

    public AssistPosition getPosition() {
        return position;
    }

    public void setPosition(AssistPosition position) {
        this.position = position;
    }

    public int getSize() {
        return size;
    }

    /**
     * Only touches the dot when its visibility actually changes, clearing any running animation
     * first.
     */
    public void showDot() {
        if (dotView.getVisibility() != VISIBLE) {
            dotView.clearAnimation();
            dotView.setVisibility(VISIBLE);
        }
    }

    public void hideDot() {
        if (dotView.getVisibility() != GONE) {
            dotView.clearAnimation();
            dotView.setVisibility(GONE);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return touchHandler.handleTouch(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return touchHandler.handleDrag(event);
    }

    /**
     * Snaps to the edge position.resolvePosition picks: left and right set x to 0 or the screen
     * width, bottom sets y to the screen height, anything else sets y to 0; updatePosition then
     * clamps so the ball sits flush with that edge, and the result is saved.
     */
    public void moveTo(int currX, int currY) {

        int finalX = currX, finalY = currY;
        OperateCenterConfig.PopWinPosition newPosition = position.resolvePosition(currX, currY);

        if (newPosition == OperateCenterConfig.PopWinPosition.POS_LEFT)
            finalX = 0;
        else if (newPosition == OperateCenterConfig.PopWinPosition.POS_RIGHT)
            finalX = position.getScreenWidth();
        else if (newPosition == OperateCenterConfig.PopWinPosition.POS_BOTTOM)
            finalY = position.getScreenHeight();
        else
            finalY = 0;

        pendingUpdate = true;
        updatePosition(finalX, finalY);
    }

    /**
     * Treats x and y as the ball's centre, clamps the centre to size/2 .. screen - size/2 on each
     * axis, then converts to the window's top-left corner; with size 100 and width 1080, x = 1080
     * gives centre 1030 and window x 980, and x = 10 gives centre 50 and window x 0.
     */
    public void updatePosition(int x, int y) {
        int screenWidth = position.getScreenWidth();
        int screenHeight = position.getScreenHeight();

        Logger.logVerbose("updatePos：screenWidth=" + screenWidth + ",screeHeight=" + screenHeight);

        // 确保 y 在合法范围内
        int currY = y > screenHeight - (size >> 1)
                ? screenHeight - (size >> 1)
                : (y < (size >> 1) ? (size >> 1) : y);

        Logger.logVerbose("updatePos：currX=" + x + ",currY=" + currY);

        // 确保 x 在合法范围内
        int currX = x > screenWidth - (size >> 1)
                ? screenWidth - (size >> 1)
                : (x < (size >> 1) ? (size >> 1) : x);
        currX -= (size >> 1);

        int xFinal = Math.max(0, currX);

        int yFinal = Math.min(currY - (size >> 1), currY - (size >> 1));

        if (OperateCenter.getInstance().getConfig().getOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || OperateCenter.getInstance().getConfig().getOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            // keep the ball clear of the navigation bar in landscape
            if (DeviceHelper.hasNavigationBar(getContext())) {
                // Uses currX before the earlier max and reapplies a floor of 0, so x stays within
                // 0 to screen width minus the bar height.
                xFinal = Math.max(0, Math.min(currX, screenWidth - DeviceHelper.getNavigationBarHeight(getContext())));
                Logger.logVerbose("special device updatePos：x=" + xFinal + ",y=" + yFinal);
            }
        }

        // updateViewLayout runs only when a field differs, so repeated calls with the same result
        // do not relayout the window.
        boolean changed = false;

        WindowManager.LayoutParams lp =
                (WindowManager.LayoutParams) this.getLayoutParams();

        if (lp.x != xFinal) {
            lp.x = xFinal;
            changed = true;
        }

        if (lp.y != yFinal) {
            lp.y = yFinal;
            changed = true;
        }

        // windowAnimations is forced to -1 and the flags to those the position requires, each
        // counting as a change.
        if (-1 != lp.windowAnimations) {
            lp.windowAnimations = -1;
            changed = true;
        }

        int flag = position.withFocusFlags(lp.flags);
        if (flag != lp.flags) {
            lp.flags = flag;
            changed = true;
        }

        if (changed)
            windowManager.updateViewLayout(this, lp);

        // The stored coordinates follow the applied top-left corner even when the window was not
        // updated; they are saved only after moveTo.
        position.setPosX(xFinal);
        position.setPosY(yFinal);

        if (pendingUpdate) {
            position.savePosition();
            pendingUpdate = false;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Size is read once from the logo's measured width (its laid-out width is still 0 during
        // the first measure, and no later measure may come, so the listener would never fire).
        // The listener fires only on the first positive value.
        if (this.size == 0) {
            this.size = logoView.getMeasuredWidth();
            if (size > 0) sizeListener.onSizeReady();
        }
    }


    /**
     * Remembers the animation for refreshPing and runs it on the ping layout or the logo,
     * whichever matches the reading, showing that one and hiding the other; the dot shares it
     * unless it is an AlphaAnimation or the dot is hidden.
     */
    public void playAnimation(Animation animation) {
        this.animation = animation;
        if (ping > -1) {
            logoView.setVisibility(GONE);
            pingLayout.setVisibility(VISIBLE);
            pingLayout.startAnimation(animation);
        } else {
            pingLayout.setVisibility(GONE);
            logoView.setVisibility(VISIBLE);
            logoView.startAnimation(animation);
        }
        if (!(animation instanceof AlphaAnimation)
                && dotView.getVisibility() != View.GONE)
            dotView.startAnimation(animation);
    }

    /**
     * Stops animations on all three views without changing their visibility.
     */
    public void clearAnimations() {
        logoView.clearAnimation();
        dotView.clearAnimation();
        pingLayout.clearAnimation();
    }

    public WindowManager getWindowManager() {
        return windowManager;
    }

    public void release() {
        // Clearing pingRunnable is what ends the ping thread, which checks it before each reading;
        // pending 1001 messages are dropped so queued refreshes do not run.
        handler.removeCallbacks(pingRunnable);
        handler.removeMessages(1001);
        handler.removeCallbacksAndMessages(null);
        pingRunnable = null;
    }
}
