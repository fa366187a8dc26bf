/*
 * Tests of the float ball that a login shows, driven by touch events sent to its window. The
 * choreographer is paused in setUp, so the ball's state timers run only when idle() moves the main
 * looper's clock, in 100 ms steps. loggedInBall inits with a stored session and lets the ball
 * settle; after that, taps, long presses and drags move the controller between the state classes
 * checked through getState. Private fields such as assistView and closeAreaView are read by
 * reflection, and tearDown destroys the ball while its windows still exist.
 */
package cn.m4399.operate.ui.widget.ball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import cn.m4399.operate.CoreRig;
import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.operate.ui.widget.HintBannerView;
import cn.m4399.operate.ui.widget.ball.state.*;
import cn.m4399.recharge.utils.common.ResourceHelper;
import operate.stubserver.CoreEndpoints;

/** The float ball a login shows, driven by touches on its window as a player would. */
@RunWith(RobolectricTestRunner.class)
public class FloatBallTest extends CoreRig {

    @Before
    public void setUp() throws Exception {
        // The ball's animations must not move the clock on their own: timeouts run when idled to.
        ShadowChoreographer.setPaused(true);
        // Resets the banner's static shown flag, so a banner left marked by an earlier test does
        // not hold back the coupon banner in this one.
        setStatic(HintBannerView.class, "shown", false);
    }

    @After
    public void tearDown() {
        if (ball() != null) ball().destroy();   // while its windows still exist
    }

    /** Init with a stored live session; returns the ball's window once it settled. */
    private View loggedInBall(String uid) throws Exception {
        init(uid);
        // 50 steps of 10 ms make 500 ms of looper clock, each with a short real sleep so
        // background answers can post.
        for (int t = 0; t < 50; t++) idle(10);
        View assist = (View) field(ball(), "assistView");
        assertTrue(assist.isAttachedToWindow());
        return assist;
    }

    private static AssistBallController ball() {
        return DeviceManager.getInstance().getFloatBall();
    }

    /** Runs the main looper for ms of its clock, in steps so that every timeout on the way runs. */
    private static void idle(long ms) throws InterruptedException {
        // For ms=250 the steps are 100, 100 and 50. With ms=0 the loop is skipped and only the
        // sleep runs, which is what a plain tap uses.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, ms - t)));
        }
        // The real sleep gives HTTP and ping threads time to post to the looper between idles.
        Thread.sleep(10);
    }

    /** HTTP answers arrive on the main looper: runs it a little at a time until done (or 5 s). */
    private static void until(java.util.function.BooleanSupplier done) throws InterruptedException {
        // 500 rounds of idle(10) cap the wait at about 5 s of looper clock.
        for (int t = 0; t < 500 && !done.getAsBoolean(); t++) idle(10);
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, so a field inherited from a superclass
        // throws NoSuchFieldException.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void touch(View v, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and x and y are in the view's own coordinates;
        // the event is recycled once dispatched.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * holdMs is looper time between down and up: 0 makes a click, and the tests use 700 for a long
     * press.
     */
    private static void tap(View ball, long holdMs) throws InterruptedException {
        touch(ball, MotionEvent.ACTION_DOWN, 10, 10);
        idle(holdMs);
        touch(ball, MotionEvent.ACTION_UP, 10, 10);
        idle(100);
    }

    /**
     * The move to (60,60) comes between the down at (10,10) and the target, so the ball sees
     * movement before the target. The finger stays down: callers end the drag with UP or CANCEL.
     */
    private static void dragTo(View ball, int x, int y) {
        touch(ball, MotionEvent.ACTION_DOWN, 10, 10);
        touch(ball, MotionEvent.ACTION_MOVE, 60, 60);
        touch(ball, MotionEvent.ACTION_MOVE, x, y);
    }

    private String nextStarted() {
        // Each call takes the next intent started from game, so a null means nothing new was
        // started since the last call.
        Intent i = shadowOf(game).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test
    public void theBallSleepsLocksAndOpensTheUserCenterOnATap() throws Exception {
        // A pending message makes the ball show its pop_dot once the message answer arrives.
        server.addMessage("10001", "新消息", "你有一条新回复", "http://127.0.0.1/news/1");
        View view = loggedInBall("10001");
        View dot = view.findViewById(ResourceHelper.getIdId("pop_dot"));
        until(() -> dot.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, dot.getVisibility());
        // 3 s without touches put the ball to sleep.
        idle(3000);
        assertTrue(ball().getState() instanceof HideState);

        tap(view, 0);   // a sleeping ball only wakes
        assertTrue(ball().getState() instanceof ActiveState);
        assertNull(nextStarted());
        tap(view, 0);
        assertEquals(UserCenterActivity.class.getName(), nextStarted());

        idle(3000);
        assertTrue(ball().getState() instanceof HideState);
        // Another 60 s asleep lock the ball; a tap then neither wakes it nor opens the user
        // centre.
        idle(60000);
        assertTrue(ball().getState() instanceof LockState);
        tap(view, 0);   // locked: no user centre
        assertNull(nextStarted());

        tap(view, 700);   // a long press unlocks
        assertTrue(ball().getState() instanceof ActiveState);
        assertEquals(ResourceHelper.getString("m4399_ope_pop_unlock_prompt"), ShadowToast.getTextOfLatestToast());
        // The second long press locks again: the ball waits in PressState and turns LockState 3 s
        // later.
        tap(view, 700);   // and another locks, for good after 3 s
        assertTrue(ball().getState() instanceof PressState);
        assertEquals(ResourceHelper.getString("m4399_ope_pop_lock_touch_prompt"), ShadowToast.getTextOfLatestToast());
        idle(3000);
        assertTrue(ball().getState() instanceof LockState);
        assertNull(nextStarted());
    }

    @Test
    public void aDropDocksTheBallAndADropOnTheCloseAreaRemovesIt() throws Exception {
        View view = loggedInBall("10001");
        View closeArea = (View) field(ball(), "closeAreaView");
        tap(view, 0);
        // (250,235) is away from the close area, which shows only while the drag lasts.
        dragTo(view, 250, 235);
        assertTrue(ball().getState() instanceof DragState);
        assertEquals(View.VISIBLE, closeArea.getVisibility());
        touch(view, MotionEvent.ACTION_UP, 250, 235);
        idle(100);
        assertTrue(ball().getState() instanceof ActiveState);
        assertEquals(View.GONE, ((View) field(ball(), "closeAreaView")).getVisibility());
        SharedPreferences setting = game.getSharedPreferences("setting", 0);
        // A drop on the right side docks the ball there and saves POS_RIGHT under "direction" in
        // the "setting" preferences.
        assertEquals("POS_RIGHT", setting.getString("direction", null));

        // a drag the system cancels ends as a drop: the next tap is a click again
        dragTo(view, 200, 300);
        // ACTION_CANCEL must end the drag as a drop, or the next tap would not open the user
        // centre.
        touch(view, MotionEvent.ACTION_CANCEL, 200, 300);
        idle(100);
        assertTrue(ball().getState() instanceof ActiveState);
        tap(view, 0);
        assertEquals(UserCenterActivity.class.getName(), nextStarted());

        // (160,450) is on the close area: the drop warns, takes the window down and clears the
        // saved position.
        dragTo(view, 160, 450);
        touch(view, MotionEvent.ACTION_UP, 160, 450);
        idle(100);
        assertEquals(ResourceHelper.getString("m4399_ope_pop_close_warning"), ShadowToast.getTextOfLatestToast());
        assertFalse(view.isAttachedToWindow());
        assertNull(ball().getPosition());
    }

    @Test
    public void aDelayedCouponPopsOnTheBallAndItsBannerLeadsToTheCoupons() throws Exception {
        // This stores a coupon for uid 10003 that the stub serves with a delay, so it shows on the
        // ball after the first-start prompt.
        CoreEndpoints.of(server).addDelayedCoupon("10003", "c1", "test-game", 5, 60);
        loggedInBall("10003");
        until(() -> DeviceManager.getInstance().getCouponManager().hasCoupons());
        idle(5000);   // after the first-start prompt
        assertFalse(((AssistPopView) field(ball(), "rewardPopView")).isHidden());

        HintBannerView banner = null;   // once the coupon's delay has run out
        // The banner is its own window, so every window-manager view is scanned once per idled
        // second, for up to 70 s.
        for (int s = 0; s < 70 && banner == null; s++) {
            idle(1000);
            for (View v : ((ShadowWindowManagerImpl) Shadow.extract(game.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
                if (v instanceof HintBannerView) banner = (HintBannerView) v;
            }
        }
        banner.findViewById(ResourceHelper.getIdId("get_tv")).performClick();
        Intent coupons = shadowOf(game).getNextStartedActivity();
        assertEquals(UserCenterActivity.class.getName(), coupons.getComponent().getClassName());
        // The banner's get button opens the user centre at FRG_TYPE 1, the coupon list.
        assertEquals(1, coupons.getIntExtra("FRG_TYPE", 0));
    }

    @Test
    public void aGameThatFinishedGetsNoPopNorCouponBanner() throws Exception {
        CoreEndpoints.of(server).addDelayedCoupon("10003", "c1", "test-game", 5, 60);
        loggedInBall("10003");
        until(() -> DeviceManager.getInstance().getCouponManager().hasCoupons());
        // Finishing the host activity must stop both the reward pop and the later banner.
        game.finish();
        idle(10000);   // the first-start prompt goes, the reward pop's turn comes and goes
        assertTrue(((AssistPopView) field(ball(), "rewardPopView")).isHidden());
        // minDelay turning negative marks the coupon's delay as run out; the loop gives it up to
        // 70 s.
        for (int s = 0; s < 70 && DeviceManager.getInstance().getCouponManager().minDelay() >= 0; s++) idle(1000);
        idle(2000);   // the coupon's delay ran out: its banner's turn
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(game.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            assertFalse(v instanceof HintBannerView);
        }
    }

    @Test
    public void aBallDroppedOnTheCloseAreaStopsPingingThoughANewBallComesAtOnce() throws Exception {
        // A ping address in the game config makes the ball start a ping thread.
        server.setGameConfig("test-game", "ping_address", "127.0.0.1");
        View first = loggedInBall("10001");
        Thread pinger = pingThread();
        // Holding DeviceManager's lock stops the thread at the start of its next round, past the
        // loop's check, while the ball goes and a new one comes
        synchronized (DeviceManager.class) {
            // Waits until the pinger is blocked in getInstance, that is, stopped on this lock at
            // the start of a round.
            while (pinger.getState() != Thread.State.BLOCKED || !"getInstance".equals(pinger.getStackTrace()[0].getMethodName())) {
                Thread.sleep(5);
            }
            dragTo(first, 160, 450);
            // The drop on the close area removes the first ball while its pinger is still held on
            // the lock.
            touch(first, MotionEvent.ACTION_UP, 160, 450);   // on the close area: the ball goes
            ball().onActivationClosed();   // an SDK page closes and shows the ball again
        }
        idle(100);
        assertFalse(first.isAttachedToWindow());
        assertTrue(((View) field(ball(), "assistView")).isAttachedToWindow());
        // Once the lock is released, the old pinger must end within 10 s instead of pinging for a
        // ball that is gone.
        pinger.join(10000);
        assertFalse(pinger.isAlive());
        assertNotNull(pingThread());   // the new ball's
    }

    /** The thread that pings for a ball (the first found). */
    private static Thread pingThread() {
        // Threads are matched by any stack frame in a nested class of AssistView; the map has no
        // order, so with two such threads either may be found.
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement f : t.getValue()) {
                if (f.getClassName().startsWith(AssistView.class.getName() + "$")) return t.getKey();
            }
        }
        return null;
    }
}
