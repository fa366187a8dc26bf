/*
 * Tests delayed coupons, which the server lets a player draw only after a countdown and which are
 * held by DeviceManager's DelayCouponManager. The first test fetches the coupons and checks that
 * an early draw is refused with the server's message. It then watches the observer ticks and the
 * stored delay run down to zero, and follows the HintBannerView shown then into the user centre's
 * coupon list, where the coupon is drawn. The second test checks that drawing one coupon leaves
 * another's countdown running until its own draw mask appears.
 */
package cn.m4399.operate.coupon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

import app.async.AsyncCallback;
import cn.m4399.operate.CoreRig;
import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.operate.ui.widget.HintBannerView;
import cn.m4399.recharge.utils.common.ResourceHelper;

@RunWith(RobolectricTestRunner.class)
public class DelayCouponJobsTest extends CoreRig {

    @Test
    public void aDelayedCouponCountsDownShowsTheBannerAndCanThenBeDrawn() throws Exception {
        // The banner's static shown flag is reset so an earlier test in the JVM cannot stop it
        // from showing.
        setStatic(HintBannerView.class, "shown", false);
        init("50001");
        core.addDelayedCoupon("50001", "c1", "test-game", 10, 2);
        DelayCouponManager coupons = DeviceManager.getInstance().getCouponManager();
        List<String> ticks = new ArrayList<>();
        // Each notification is recorded as the string of its delays map, one entry per tick.
        coupons.addObserver((o, delays) -> ticks.add(delays.toString()));
        AsyncCallback callback = recorder(AsyncCallback.class);

        coupons.fetchCoupons(callback);
        assertNext("onResult:AsyncResult{mCode=0, mResult=true");
        assertEquals("c1", coupons.getCoupons().get(0).getSerial());
        // drawn too early: the server's reason reaches the caller
        coupons.delayCoupon("c1", callback);
        assertNext("onResult:AsyncResult{mCode=10605, mResult=false, mMessage='还需等待");

        // A minimum delay below zero means every countdown has passed its end.
        idleUntil(() -> coupons.minDelay() < 0, 5000);
        // The last two ticks show the key, user id and serial joined by a hyphen, counting 1 then
        // 0.
        assertEquals("[{\"50001-c1\":1}, {\"50001-c1\":0}]", ticks.subList(ticks.size() - 2, ticks.size()).toString());
        // The same map is stored per user under the user id followed by -DELAY-COUPON.
        assertEquals("{\"50001-c1\":0}", DeviceManager.getInstance().getStringOrDefault("50001-DELAY-COUPON", ""));
        // The banner is added to the window manager rather than to an activity, so it is found
        // among that manager's views.
        ShadowWindowManagerImpl windows = Shadow.extract(game.getWindowManager());
        idleUntil(() -> windows.getViews().stream().anyMatch(v -> v instanceof HintBannerView), 3000);
        View banner = windows.getViews().stream().filter(v -> v instanceof HintBannerView).findFirst().get();

        // the banner's 去领取 opens the coupon list, which offers the draw
        banner.findViewById(ResourceHelper.getIdId("get_tv")).performClick();
        // The click started the user centre; it is built from that intent.
        UserCenterActivity page = Robolectric.buildActivity(UserCenterActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        ListView list = page.findViewById(ResourceHelper.getIdId("coupon_lv"));
        idleUntil(() -> list.getChildCount() > 0, 3000);
        View row = list.getChildAt(0);
        // A visible mask marks the row as ready to draw.
        assertEquals(View.VISIBLE, row.findViewById(ResourceHelper.getIdId("coupon_get_mask")).getVisibility());
        list.performItemClick(row, 0, 0);
        idleUntil(() -> core.couponTaken("50001", "c1"), 3000);
        assertTrue(core.couponTaken("50001", "c1"));
    }

    @Test
    public void afterOneDelayedCouponIsDrawnTheNextStillCountsDown() throws Exception {
        init("50001");
        core.addDelayedCoupon("50001", "c1", "test-game", 10, 1);
        core.addDelayedCoupon("50001", "c2", "test-game", 20, 4);
        UserCenterActivity page = Robolectric.buildActivity(UserCenterActivity.class,
                new Intent(game, UserCenterActivity.class).putExtra("FRG_TYPE", 1)).setup().get();
        ListView list = page.findViewById(ResourceHelper.getIdId("coupon_lv"));
        // The wait needs both rows and the first one drawable before clicking.
        idleUntil(() -> list.getChildCount() == 2 && mask(list, 0) == View.VISIBLE, 5000);
        list.performItemClick(list.getChildAt(0), 0, 0);
        idleUntil(() -> core.couponTaken("50001", "c1"), 3000);

        // c2's countdown goes on to its end, when it offers the draw
        idleUntil(() -> mask(list, 1) == View.VISIBLE, 6000);
        assertEquals(View.VISIBLE, mask(list, 1));
    }

    /**
     * A row not yet laid out counts as GONE, so waits treat it as not drawable instead of failing.
     */
    private static int mask(ListView list, int row) {
        View item = list.getChildAt(row);
        return item == null ? View.GONE : item.findViewById(ResourceHelper.getIdId("coupon_get_mask")).getVisibility();
    }
}
