/*
 * Exercises the permission requester that DeviceManager hands out, after CoreRig has started the
 * SDK without a stored session. A recorder proxy is the callback, so each outcome is appended to
 * the shared calls list. A permission that is already granted answers onGranted without starting
 * AuthActivity. Otherwise AuthActivity is started, and the test builds it from the recorded intent
 * and feeds it a result. A late denial counts as the user's own answer and reports onDenied at
 * once, while an immediate denial brings up a dialog whose negative button ends in a single
 * onDenied.
 */
package cn.m4399.common.permission;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

import cn.m4399.operate.CoreRig;
import cn.m4399.operate.device.DeviceManager;
import cn.m4399.recharge.utils.common.ResourceHelper;

/** The requester's rules; the update check's storage request is in UpdateJobsTest. */
@RunWith(RobolectricTestRunner.class)
public class PermissionJobsTest extends CoreRig {

    @Test
    public void grantedAnswersAtOnceAndAUserDenialIsNoQuit() throws Exception {
        init(null);
        PermissionRequester requester = DeviceManager.getInstance().getPermissionManager();
        PermissionCallback callback = recorder(PermissionCallback.class);
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        requester.requestPermission(game, callback, "拍照", Manifest.permission.CAMERA);
        assertEquals("onGranted", calls.get(calls.size() - 1));
        // No activity was started, so the granted path never goes through AuthActivity.
        assertNull(shadowOf(game).getNextStartedActivity());

        requester.requestPermission(game, callback, "定位", Manifest.permission.ACCESS_FINE_LOCATION);
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        // the user took a while: a real answer, not the system's refusal
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Both the looper clock and the wall clock have moved on by 600 ms, so the result arrives
        // late whichever clock the wait is measured on; -1 in the grant results is a denial.
        Thread.sleep(600);
        auth.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{-1});
        assertEquals("onDenied", calls.get(calls.size() - 1));
        assertTrue(auth.isFinishing());

        // Remembers how many calls were recorded, so the check below sees only this request's
        // calls.
        int asked = calls.size();
        requester.requestPermission(game, callback, "定位", Manifest.permission.ACCESS_FINE_LOCATION);
        auth = Robolectric.buildActivity(AuthActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        // the system refused at once: the refusal dialog offers the instructions, or to deny anyway
        auth.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{-1});
        // The negative button of the refusal dialog chooses to deny without following the
        // instructions.
        ShadowDialog.getLatestDialog().findViewById(ResourceHelper.getIdId("alert_dialog_negative")).performClick();
        // Exactly one onDenied follows, so nothing may be reported before the button is pressed.
        assertEquals(Arrays.asList("onDenied"), calls.subList(asked, calls.size()));
        assertTrue(auth.isFinishing());
    }
}
