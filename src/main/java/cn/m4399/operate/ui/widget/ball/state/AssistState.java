/*
 * Base for the float ball's states, which form a state machine. nextState maps a touch action to
 * the following state, and render draws a state on the assist view. onStateChanged is called on
 * the state being left, with the new state as current, to run the transition. Subclasses share the
 * logo resource name, the configured logo style and a timeout task, and build their transitions
 * from the slide and fade animations defined here.
 */
package cn.m4399.operate.ui.widget.ball.state;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig.PopWinPosition;
import cn.m4399.operate.ui.widget.ball.AssistView;
import cn.m4399.operate.ui.widget.ball.TouchBallHandler.TouchAction;

/**
 * UI state for the minimized window.
 */
public abstract class AssistState {

    /**
     * Resource name of the icon; each subclass sets it in its constructor.
     */
    protected String logo;
    public static String[] logoNames = {"m4399_ope_pop_logo_one_normal",
            "m4399_ope_pop_logo_two_normal",
            "m4399_ope_pop_logo_three_normal",
            "m4399_ope_pop_logo_four_normal"};
    /**
     * Read from the operate center config each time a state is created, before the subclass
     * constructor body runs, so subclasses can index logoNames with it.
     */
    protected int logoStyle = OperateCenter.getInstance().getConfig().getPopLogoStyle();
    /**
     * Runnable posted by attach in subclasses that schedule timeouts; it stays null in states that
     * never assign it.
     */
    protected Runnable timeoutTask;

    public interface AnimationEnd {
        void onEnd();
    }

    public interface TransitionDone {
        void onDone();
    }

    public abstract AssistState nextState(TouchAction action);

    /**
     * Update the displayed content.
     *
     * @param assist The view that holds this state.
     */
    public abstract void render(AssistView assist);

    /**
     * When the state changes to <tt>current</tt>, called to do transition
     * on the <tt>assist</tt>.
     *
     * @param done callback for the caller after the transition has been started.
     */
    public abstract void onStateChanged(AssistView assist, AssistState current, TransitionDone
            done);

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    /**
     * 组合Animation动画，包含移动
     *
     * @param pos    位置
     * @param size   图标大小
     * @param end    处理动画结束后的操作
     * @return the animation set.
     */
    protected Animation createSlideSet(PopWinPosition pos, int size,
                                       final AnimationEnd end) {
        // The set shares one interpolator, and fill-after keeps the ball at its slid-out offset
        // once the 75 ms slide ends.
        AnimationSet animationSet = new AnimationSet(true);
        Animation slide = createSlide(pos, size);

        animationSet.addAnimation(slide);
        animationSet.setFillAfter(true);

        animationSet.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Runs when the set ends, so the caller's icon and render changes wait for the
                // slide to finish; end must not be null.
                end.onEnd();
            }
        });

        return animationSet;
    }

    /**
     * 平移动画
     *
     * @return 动画对象
     */
    private Animation createSlide(PopWinPosition pos, float size) {
        // Moves from the resting place by half the icon size toward the edge named by pos,
        // treating any other or null pos as left; size is a float here, so 101 gives an offset of
        // 50.5 pixels.
        Animation mAnim;
        if (pos == PopWinPosition.POS_BOTTOM) {
            mAnim = new TranslateAnimation(0, 0, 0, size / 2);
        } else if (pos == PopWinPosition.POS_RIGHT) {
            mAnim = new TranslateAnimation(0, size / 2, 0, 0);
        } else if (pos == PopWinPosition.POS_TOP) {
            mAnim = new TranslateAnimation(0, 0, 0, -(size / 2));
        } else {
            mAnim = new TranslateAnimation(0, -(size / 2), 0, 0);
        }
        mAnim.setStartTime(3100L);
        mAnim.setDuration(75L);
        mAnim.setFillAfter(true);
        return mAnim;
    }

    /**
     * 渐隐的动画
     *
     * @return 动画对象
     */
    public Animation createFade() {
        // Fades from full to 60% opacity over 3100 ms with no repeat; fill-after is not set, so
        // the animation does not hold 0.6 after it ends.
        Animation mAnim = new AlphaAnimation(1.0f, 0.6f);
        mAnim.setDuration(3100L);
        mAnim.setRepeatCount(0);
        mAnim.reset();
        return mAnim;
    }

    /**
     * 平移动画
     *
     * @return 动画对象
     */
    protected Animation createSlideAnimation(PopWinPosition pos, int size, final AnimationEnd
            end) {
        // The reverse of createSlide: it starts half the icon size past the edge and returns to
        // the resting place in 150 ms. Size is an int here, so 101 gives 50, and -size / 2 gives
        // -50 after truncation toward zero.
        Animation mAnim;
        if (pos == PopWinPosition.POS_BOTTOM) {
            mAnim = new TranslateAnimation(0, 0, size / 2, 0);
        } else if (pos == PopWinPosition.POS_RIGHT) {
            mAnim = new TranslateAnimation(size / 2, 0, 0, 0);
        } else if (pos == PopWinPosition.POS_TOP) {
            mAnim = new TranslateAnimation(0, 0, -size / 2, 0);
        } else {
            mAnim = new TranslateAnimation(-size / 2, 0, 0, 0);
        }
        mAnim.setDuration(150L);
        mAnim.setFillAfter(true);
        // end runs when the slide finishes and must not be null.
        mAnim.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                end.onEnd();
            }
        });
        return mAnim;
    }
}
