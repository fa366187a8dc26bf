/*
 * Draws a two-state toggle: a ball view slides across a background image whose picture shows the
 * current state. onTouch decides when a gesture toggles. startSlideAnimation then flips the state
 * and animates the ball. When the animation ends, the background is swapped and the listener is
 * told the new state. The state lives in a static field, so every instance reads and flips the
 * same value.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import cn.m4399.recharge.utils.common.ResourceHelper;

public class SlideSwitchsButton extends ViewGroup implements View.OnTouchListener {
    /**
     * true means the ball rests at the right end; every initView call sets it back to true.
     */
    private static boolean opened = true;
    ImageView slideBall = null;
    private float bgWidth = 0.0f;
    private float bgHeight = 0.0f;
    private float ballWidth = 0.0f;
    private OnChangedListener onChangedListener = null;
    /**
     * How far the ball travels: background width minus ball width, so a 100px background and a
     * 40px ball give 60.
     */
    private float slideDistance;
    /**
     * Set when a drag has already toggled during the current gesture, so one gesture toggles at
     * most once; ACTION_UP clears it.
     */
    private boolean moving = false;
    private float downX = 0.0f;

    public interface OnChangedListener {
        void onChanged(boolean opened);
    }

    public SlideSwitchsButton(Context context) {
        super(context);
    }

    public SlideSwitchsButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private boolean isSlideDirection(float downX, float x) {
        float dX = downX - x;
        // dX is positive for a leftward drag; a leftward drag counts only while opened and a
        // rightward one only while closed, so the drag must head toward the other end.
        return (dX > 0.0f && opened) || (dX < 0.0f && !opened);
    }

    private void startSlideAnimation() {
        Animation ani;
        if (opened) {
            ani = new TranslateAnimation(0.0f, -this.slideDistance, 0.0f, 0.0f);
        } else {
            ani = new TranslateAnimation(-this.slideDistance, 0.0f, 0.0f, 0.0f);
        }
        ani.setDuration(220L);
        Interpolator in = AnimationUtils.loadInterpolator(getContext(), android.R.anim.decelerate_interpolator);
        ani.setInterpolator(in);
        // The ball's layout never moves, so fillAfter is what keeps it drawn at its end position;
        // the closing animation starts at -slideDistance to match that drawn spot.
        ani.setFillAfter(true);
        // Flipped before the animation runs, so the end callback and any later touches already see
        // the new state.
        opened = !opened;
        ani.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                SlideSwitchsButton.this.updateBackground();
                SlideSwitchsButton.this.onChangedListener.onChanged(SlideSwitchsButton.opened);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        this.slideBall.setAnimation(ani);
    }

    private void updateBackground() {
        if (opened) {
            setBackgroundResource(ResourceHelper.getDrawableId("m4399_ope_usercenter_popwindow_open"));
        } else {
            setBackgroundResource(ResourceHelper.getDrawableId("m4399_ope_usercenter_popwindow_close"));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The size comes only from the background bitmap read in initView; the measure specs are
        // ignored.
        setMeasuredDimension((int) this.bgWidth, (int) this.bgHeight);
    }

    public void initView() {
        Bitmap bg = BitmapFactory.decodeResource(getResources(), ResourceHelper.getDrawableId("m4399_ope_usercenter_popwindow_open"));
        this.bgWidth = bg.getWidth();
        this.bgHeight = bg.getHeight();
        Bitmap bm = BitmapFactory.decodeResource(getResources(), ResourceHelper.getDrawableId("m4399_ope_usercenter_popwindow_slide_boll"));
        this.ballWidth = bm.getWidth();
        this.slideDistance = this.bgWidth - this.ballWidth;
        this.slideBall = new ImageView(getContext());
        this.slideBall.setBackgroundResource(ResourceHelper.getDrawableId("m4399_ope_usercenter_popwindow_slide_boll"));
        // onLayout is empty, so the ball is placed here by hand at the right end, one pixel down,
        // as a square of the ball's width; with the sizes above it spans x 60 to 100.
        this.slideBall.layout((int) this.slideDistance, 1, (int) (this.slideDistance + this.ballWidth), ((int) this.ballWidth) + 1);
        opened = true;
        setBackgroundResource(ResourceHelper.getDrawableId("m4399_ope_usercenter_popwindow_open"));
        addView(this.slideBall);
        this.slideBall.setVisibility(View.VISIBLE);
        setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.downX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                // This counts as a tap: the finger moved less than 5.5px and no drag toggled
                // during this gesture.
                if (Math.abs(event.getX() - this.downX) < 5.5d && !this.moving) {
                    startSlideAnimation();
                }
                this.moving = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (isSlideDirection(this.downX, event.getX()) && !this.moving) {
                    startSlideAnimation();
                    this.moving = true;
                    break;
                }
                break;
        }
        // Returning true keeps the later MOVE and UP events of the gesture coming here, and
        // invalidate asks for the redraw that runs an animation set through setAnimation.
        invalidate();
        return true;
    }

    public void setOnChangedListener(OnChangedListener onChangedListener) {
        this.onChangedListener = onChangedListener;
    }
}
