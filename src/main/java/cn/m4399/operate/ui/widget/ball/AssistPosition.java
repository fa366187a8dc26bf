/*
 * Tracks where a floating ball sits on screen, which edge it is docked to, and where its pop-up
 * bubble goes relative to it. The constructor measures the display, converts fixed dp sizes to
 * pixels, builds the drop-target rectangle near the bottom centre, then either restores a saved
 * position and edge or places the ball at the middle of the configured edge. resolvePosition
 * reassigns the edge from a point, and savePosition writes posX, posY and the edge back to the
 * same preferences. resolvePopBackground must run before adjustPopPosition, because it stores the
 * ballSize that adjustPopPosition reads.
 */
package cn.m4399.operate.ui.widget.ball;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.WindowManager;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.ui.widget.ball.state.ActiveState;
import cn.m4399.operate.ui.widget.ball.state.AssistState;
import cn.m4399.operate.ui.widget.ball.state.HideState;
import cn.m4399.operate.ui.widget.ball.state.LockState;
import cn.m4399.operate.ui.widget.ball.state.PressState;
import cn.m4399.recharge.utils.common.ResourceHelper;

public class AssistPosition {
    private final int screenWidth;
    private final int screenHeight;
    private final int realWidth;
    private final int realHeight;
    /**
     * Edge the ball is docked to: starts from the config, then may be replaced by the restored
     * value or by resolvePosition.
     */
    private OperateCenterConfig.PopWinPosition position;
    private Rect ballRect;
    private int posX;
    private int posY;
    /**
     * Set only by resolvePopBackground, so it is zero until that method has run.
     */
    private int ballSize;
    private int ballAreaWidth;
    private int bottomGap;
    private int ballInset;
    private int popWidth;
    private int popHeight;
    private int ballPadding;
    private boolean hasCutout;
    /**
     * Top-left corner of the pop bubble, written by resolvePopBackground and adjustPopPosition.
     */
    private int popX;
    private int popY;

    private SharedPreferences prefs;

    public AssistPosition(Activity host) {
        prefs = host.getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);

        int idWithCutout = host.getApplicationContext().getResources().getIdentifier("config_mainBuiltInDisplayCutout", "string", "android");
        // getIdentifier returns 0 when the resource does not exist, so a positive id means the
        // platform declares a built-in display cutout setting.
        hasCutout = idWithCutout > 0;
        position = OperateCenter.getInstance().getConfig().getPopWinPosition();

        // Real display size where the API provides it
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Point point = new Point();
            host.getWindowManager().getDefaultDisplay().getRealSize(point);
            realWidth = point.x;
            realHeight = point.y;
        } else {
            realWidth = host.getResources().getDisplayMetrics().widthPixels;
            realHeight = host.getResources().getDisplayMetrics().heightPixels;
        }

        // Display metrics can leave out system bars, so these values may be smaller than the real
        // size measured above.
        screenWidth = host.getResources().getDisplayMetrics().widthPixels;
        screenHeight = host.getResources().getDisplayMetrics().heightPixels;
        ballAreaWidth = ResourceHelper.dpToPx(300.0F);
        bottomGap = ResourceHelper.dpToPx(50.0F);
        ballInset = ResourceHelper.dpToPx(8.0F);
        popWidth = ResourceHelper.dpToPx(200.0F);
        popHeight = ResourceHelper.dpToPx(50.0F);
        ballPadding = ResourceHelper.dpToPx(5.0F);

        // Must come after the sizes above and hasCutout are set, since computeBallRect reads all
        // of them.
        ballRect = computeBallRect();

        // Restore the saved position only if it was saved for the current orientation
        if (prefs.contains("x_position") &&
                prefs.contains("y_position") &&
                prefs.contains("direction") &&
                prefs.contains("screen_orentation")
                ) {
            // A position saved in another orientation is dropped in favour of the default, because
            // its coordinates were measured against different screen sizes.
            if (prefs.getInt("screen_orentation", -1) == OperateCenter.getInstance().getConfig().getOrientation()) {
                restorePosition();
            } else {
                applyDefaultPosition();
            }
        } else {
            applyDefaultPosition();
        }
    }

    private void restorePosition() {
        // savePosition stores these as floats; the cast truncates them back to ints.
        posX = (int) prefs.getFloat("x_position", -1);
        posY = (int) prefs.getFloat("y_position", -1);
        // valueOf throws IllegalArgumentException if the stored text is not an enum constant name;
        // savePosition writes name(), so its own values round-trip.
        position = OperateCenterConfig.PopWinPosition.valueOf(prefs.getString("direction", ""));
    }

    @SuppressWarnings("all")
    private void applyDefaultPosition() {
        // The ball is centred on the chosen edge, e.g. POS_LEFT on a 1920 px tall screen gives
        // posX 0, posY 960.
        switch (position) {
            case POS_LEFT:
                posX = 0;
                posY = screenHeight >> 1;
                break;
            case POS_RIGHT:
                posX = screenWidth;
                posY = screenHeight >> 1;
                break;
            case POS_TOP:
                posX = screenWidth >> 1;
                posY = 0;
                break;
            case POS_BOTTOM:
                posX = screenWidth >> 1;
                posY = screenHeight;
                break;
        }
    }

    public int getPopWidth() {
        return popWidth;
    }

    public int getPopHeight() {
        return popHeight;
    }

    /**
     * Returns the background drawable id for the bubble and, as a side effect, stores ballSize and
     * sets popX and popY for the current edge.
     */
    public int resolvePopBackground(AssistView assist) {
        ballSize = assist.getSize();
        int screenHalfWidth = screenWidth >> 1;

        if (position == OperateCenterConfig.PopWinPosition.POS_LEFT) {
            popX = ballSize + 0;
            // Near the top (posY below popHeight) the bubble is aligned with the ball's top;
            // otherwise it is lifted, e.g. popHeight 150 and posY 960 give popY 840.
            if (posY < popHeight) {
                popY = posY;
                return ResourceHelper.getDrawableId("m4399_ope_ball_pop_lt_bg");
            } else {
                popY = posY - popHeight + 30;
                return ResourceHelper.getDrawableId("m4399_ope_ball_pop_lc_bg");
            }
        } else if (position == OperateCenterConfig.PopWinPosition.POS_RIGHT) {
            // The bubble's right edge sits ballSize plus 20 px left of the screen edge, e.g. 1080
            // − 150 − 600 − 20 = 310.
            popX = screenWidth - 0 - ballSize - popWidth - 20;
            if (posY < popHeight) {
                popY = posY;
                return ResourceHelper.getDrawableId("m4399_ope_ball_pop_rt_bg");
            } else {
                popY = posY - popHeight + 30;
                return ResourceHelper.getDrawableId("m4399_ope_ball_pop_rc_bg");
            }
        } else if (position == OperateCenterConfig.PopWinPosition.POS_TOP) {
            popY = ballSize + 0;
            // On the left half the bubble's left edge follows the ball's left edge; on the right
            // half its right edge follows the ball's right edge, each inset by ballPadding.
            if (posX <= screenHalfWidth) {
                popX = posX + ballPadding;
                return ResourceHelper.getDrawableId("m4399_ope_ball_pop_top_lt_bg");
            } else {
                popX = posX + ballSize - popWidth - ballPadding;
                return ResourceHelper.getDrawableId("m4399_ope_ball_pop_top_rt_bg");
            }
        } else {
            // The bubble sits above the ball: popHeight, half the ball and a further 20 px above
            // posY.
            popY = posY - 0 - popHeight - (ballSize >> 1) - 20;

            if (posX <= screenHalfWidth) {
                popX = posX + ballPadding;
                return ResourceHelper.getDrawableId("m4399_ope_ball_pop_bottom_lb_bg");
            } else {
                popX = posX + ballSize - popWidth - ballPadding;
                return ResourceHelper.getDrawableId("m4399_ope_ball_pop_bottom_rb_bg");
            }
        }
    }

    /**
     * Recomputes only the coordinate across the docked edge and keeps the other from
     * resolvePopBackground. Hide and Lock states shift the bubble half a ball toward the edge,
     * e.g. ballSize 150 on the left gives popX 75 instead of 150; any other state leaves it as it
     * is.
     */
    public void adjustPopPosition(AssistState state) {
        int offset = ballSize>>1;
        if (state instanceof ActiveState || state instanceof PressState) {
            switch (position) {
                case POS_LEFT:
                    popX = ballSize + 0;
                    break;
                case POS_RIGHT:
                    popX = screenWidth - 0 - ballSize - popWidth - 20;
                    break;
                case POS_TOP:
                    popY = ballSize + 0;
                    break;
                case POS_BOTTOM:
                    popY = posY - 0 - popHeight - (ballSize >> 1) - 20;
                    break;
            }
        } else if (state instanceof HideState || state instanceof LockState) {
            switch (position) {
                case POS_LEFT:
                    popX = ballSize + 0 - offset;
                    break;
                case POS_RIGHT:
                    popX = screenWidth - 0 - ballSize - popWidth - 20 + offset;
                    break;
                case POS_TOP:
                    popY = ballSize + 0 - offset;
                    break;
                case POS_BOTTOM:
                    popY = posY - 0 - popHeight - (ballSize >> 1) - 20 + offset;
                    break;

            }
        }
    }

    @SuppressWarnings("all")
    public OperateCenterConfig.PopWinPosition resolvePosition(int posX, int posY) {
        int screenHalfWidth = screenWidth >> 1;
        if (posY <= screenHeight / 6) {
            position = OperateCenterConfig.PopWinPosition.POS_TOP;
        } else if (posY >= 5 * (screenHeight / 6)) {
            position = OperateCenterConfig.PopWinPosition.POS_BOTTOM;
        } else if (new Rect(0, screenHeight / 6, screenHalfWidth, screenHeight - (screenHeight / 6)).contains(posX, posY)) {
            position = OperateCenterConfig.PopWinPosition.POS_LEFT;
        } else if (new Rect(screenHalfWidth, screenHeight / 6, screenWidth << 1, screenHeight - (screenHeight / 6)).contains(posX, posY)) {
            position = OperateCenterConfig.PopWinPosition.POS_RIGHT;
        }
        return position;
    }

    public void savePosition() {
        // Uses the same keys the constructor checks; apply() writes asynchronously.
        prefs.edit()
                .putFloat("x_position", posX)
                .putFloat("y_position", posY)
                .putString("direction", (position).name())
                .putInt("screen_orentation", OperateCenter.getInstance().getConfig().getOrientation())
                .apply();
    }

    public OperateCenterConfig.PopWinPosition getPosition() {
        return position;
    }

    public int getPosX() {
        return posX;
    }

    public void setPosX(int posX) {
        this.posX = posX;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getRealWidth() {
        return realWidth;
    }

    public int getPosY() {
        return posY;
    }

    public void setPosY(int posY) {
        this.posY = posY;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getBallAreaWidth() {
        return ballAreaWidth;
    }

    public int getBottomGap() {
        return bottomGap;
    }

    public int getBallInset() {
        return ballInset;
    }

    public Rect getBallRect() {
        return ballRect;
    }

    public int getPopX() {
        return popX;
    }

    public int getPopY() {
        return popY;
    }

    /**
     * A sub-panel window tied to the given token, anchored at the top-left so the x and y set
     * later are plain pixel offsets; the hash in the title tells instances apart.
     */
    protected WindowManager.LayoutParams createLayoutParams(IBinder token) {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.flags = withFocusFlags(layoutParams.flags);
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL;
        layoutParams.token = token;
        layoutParams.windowAnimations = -1;
        layoutParams.setTitle("GameAssistantWindow:" + Integer.toHexString(hashCode()));
        return layoutParams;
    }

    // Clears a fixed set of window flags and marks the window as not focusable
    protected int withFocusFlags(int flags) {
        // & binds tighter than |, so this is (flags & ~mask) | FLAG_NOT_FOCUSABLE, always set.
        return flags & ~0x68418 | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    }

    /**
     * A ballAreaWidth-wide rectangle centred horizontally (on the real width when a cutout
     * exists), starting bottomGap plus ballInset above the screen bottom and reaching twice the
     * screen height, so drops below the screen still fall inside. Example: width 1080 and area 900
     * give left 90, right 990; height 1920, gap 150, inset 24 give top 1746.
     */
    protected Rect computeBallRect() {
        int centerX = hasCutout ? realWidth >> 1 : screenWidth >> 1;
        int left = centerX - (ballAreaWidth >> 1);
        int top = screenHeight - bottomGap - ballInset;
        int right = centerX + (ballAreaWidth >> 1);
        int bottom = screenHeight << 1;
        return new Rect(left, top, right, bottom);
    }

    @Override
    public String toString() {
        return "AssistPosition{" +
                "realW=" + realWidth +
                ", realH=" + realHeight +
                ", mX=" + posX +
                ", mY=" + posY +
                ", mPopWidth=" + popWidth +
                ", mPopHeigh=" + popHeight +
                ", mPopX=" + popX +
                ", mPopY=" + popY +
                ", mBallSize=" + ballSize +
                ", mBallPadding=" + ballPadding +
                '}';
    }
}
