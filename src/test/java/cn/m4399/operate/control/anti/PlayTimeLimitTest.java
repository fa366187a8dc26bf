/*
 * Robolectric tests of the play-time limit: the must dialog when the day's time is used up, the
 * countdown bubble and its final dialog, time used up on another device, heartbeats held while a
 * reminder shows, and the bubble's link. Each test seeds played seconds, a heartbeat interval or a
 * link through UiEndpoints, then startSignedIn stores a session, builds a host Activity and inits
 * OperateCenter; its listener sets initOk and loggedOut. idle from CoreRig runs for up to the
 * given milliseconds or until the condition holds, and an always-false condition is used to let a
 * fixed span pass. State is read from the showing PreventAddictionDialog and from the bubble's
 * TextView among the views added to the WindowManager.
 */
package cn.m4399.operate.control.anti;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;
import cn.m4399.operate.ui.widget.PreventAddictionDialog;
import cn.m4399.operate.ui.widget.WapDialog;
import cn.m4399.recharge.utils.common.ResourceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;


import cn.m4399.operate.CoreRig;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.User;
import operate.stubserver.UiEndpoints;

@RunWith(RobolectricTestRunner.class)
public class PlayTimeLimitTest extends CoreRig {
    private UiEndpoints ui;
    /**
     * Null until init answers; loggedOut likewise stays null until the logout listener fires with
     * its code.
     */
    private Boolean initOk;
    private Integer loggedOut;

    @Before
    public void setUp() {
        ui = UiEndpoints.of(server);
    }

    /** Runs the main looper (where HTTP answers arrive) for ms of its clock, or until done. */
    private void startSignedIn(String uid) throws Exception {
        // The session's name is "player" plus the uid, so each uid signs in as its own player.
        String state = storeSession(uid, "player" + uid, "玩家");
        game = Robolectric.buildActivity(Activity.class).setup().get();
        OperateCenterConfig config = new OperateCenterConfig.Builder(game).setGameKey("test-game").build();
        OperateCenter.getInstance().init(game, config, new OperateCenter.OnInitGloabListener() {
            public void onInitFinished(boolean ok, User user) { initOk = ok; }
            public void onUserAccountLogout(boolean fromUserCenter, int code) { loggedOut = code; }
            public void onSwitchUserAccountFinished(boolean fromUserCenter, User user) { }
        });
        // Waits up to 5000 ms for init; a failed or missing answer fails the following assertion.
        idle(5000, () -> initOk != null);
        assertEquals(Boolean.TRUE, initOk);
    }

    /** The play-time dialog on screen, or null. */
    private PreventAddictionDialog shownLimitDialog() {
        // getShownDialogs also keeps dismissed dialogs, so only one of this type that is still
        // showing counts.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof PreventAddictionDialog && d.isShowing()) return (PreventAddictionDialog) d;
        }
        return null;
    }

    private String text(Dialog d, String id) {
        return ((TextView) d.findViewById(ResourceHelper.getIdId(id))).getText().toString();
    }

    private String bubbleText() {
        TextView t = bubble();
        return t == null ? null : t.getText().toString();
    }

    /** The text of the play-time bubble on screen, or null. */
    private TextView bubble() {
        WindowManager wm = (WindowManager) game.getSystemService(Context.WINDOW_SERVICE);
        // The bubble is added straight to the window manager rather than shown as a dialog, so
        // every added view is searched for the banner content id.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            TextView t = v.findViewById(ResourceHelper.getIdId("m4399_ope_id_banner_content"));
            if (t != null) return t;
        }
        return null;
    }

    @Test
    public void timeUsedUpShowsTheMustDialogWhoseExitLogsOut() throws Exception {
        // 60 * 60 = 3600 seconds already played uses up the day at once, so the first heartbeat
        // brings the must dialog.
        ui.addPlayedSeconds("10001", 60 * 60);   // the daily hour of an unverified player
        startSignedIn("10001");
        idle(3000, () -> shownLimitDialog() != null);

        PreventAddictionDialog dialog = shownLimitDialog();
        assertNotNull(dialog);
        // A single heartbeat is enough to decide and show the dialog.
        assertEquals(1, server.hits("/online/heartbeat"));
        assertEquals("今日游戏时间已用完", text(dialog, "m4399_ope_id_tv_title_content"));
        assertEquals("退出游戏", text(dialog, "m4399_ope_id_tv_negative"));
        assertEquals("实名认证", text(dialog, "m4399_ope_id_tv_positive"));

        // The exit button ends the session: the dialog closes, the logout listener gets 200 and
        // the SDK is no longer signed in.
        dialog.findViewById(ResourceHelper.getIdId("m4399_ope_id_tv_negative")).performClick();
        idle(3000, () -> loggedOut != null);
        assertFalse(dialog.isShowing());
        assertEquals(Integer.valueOf(200), loggedOut);
        assertFalse(OperateCenter.getInstance().isLogin());
    }

    @Test
    public void countdownRemindsAndEndsInTheFinalDialog() throws Exception {
        // 100 seconds remain, so no dialog comes with the first heartbeat.
        ui.addPlayedSeconds("10001", 60 * 60 - 100);
        startSignedIn("10001");
        idle(3000, () -> server.hits("/online/heartbeat") > 0);
        idle(300, () -> false);
        assertNull(shownLimitDialog());

        // After about 45 s, some 55 s remain, which is under one minute, so the bubble shows the
        // one-minute reminder while the dialog is not yet due.
        idle(45_000, () -> false);   // 40 s later: the one-minute reminder, no dialog yet
        assertNull(shownLimitDialog());
        assertEquals("今日剩余游戏时间1分钟", bubbleText());
        // The rest of the time runs out within the next 60 s, and the countdown itself brings the
        // must dialog.
        idle(60_000, () -> shownLimitDialog() != null);

        PreventAddictionDialog dialog = shownLimitDialog();
        assertNotNull(dialog);
        assertEquals("今日游戏时间已用完", text(dialog, "m4399_ope_id_tv_title_content"));
    }

    @Test
    public void timeUsedUpElsewhereDuringTheCountdownShowsTheMustDialog() throws Exception {
        // A 20 s heartbeat interval with 500 s left means a second heartbeat comes well before the
        // local countdown would end.
        ui.setHeartbeatInterval(20);
        ui.addPlayedSeconds("10001", 60 * 60 - 500);
        startSignedIn("10001");
        idle(3000, () -> server.hits("/online/heartbeat") > 0);
        // The extra 500 s are added on the server, so the next heartbeat reports the day as used
        // up.
        ui.addPlayedSeconds("10001", 500);   // played on another device meanwhile
        idle(30_000, () -> shownLimitDialog() != null);

        // Exactly two heartbeats show that the second one's answer, not the local countdown,
        // brought the dialog.
        assertEquals(2, server.hits("/online/heartbeat"));
        assertNotNull(shownLimitDialog());
        assertEquals("今日游戏时间已用完", text(shownLimitDialog(), "m4399_ope_id_tv_title_content"));
    }

    @Test
    public void dayReminderHoldsHeartbeatsThenTheyFollowTheServersInterval() throws Exception {
        ui.setHeartbeatInterval(20);
        startSignedIn("10001");
        idle(3000, () -> shownLimitDialog() != null);
        PreventAddictionDialog reminder = shownLimitDialog();
        // With no played time the first heartbeat brings the day reminder rather than the must
        // dialog.
        assertEquals("健康游戏提醒", text(reminder, "m4399_ope_id_tv_title_content"));
        idle(30_000, () -> false);
        // Over 30 s with a 20 s interval a second beat would be due, but only one is sent while
        // the reminder shows.
        assertEquals(1, server.hits("/online/heartbeat"));   // held while the reminder shows

        reminder.findViewById(ResourceHelper.getIdId("m4399_ope_id_tv_negative")).performClick();   // 知道了
        idle(60_500, () -> false);

        // After the reminder is closed, beats follow the server's 20 s interval, giving four in
        // all after about 60.5 s, and the server counts 61 played seconds.
        assertEquals(4, server.hits("/online/heartbeat"));
        assertEquals(61, ui.playedSeconds("10001"));
    }

    @Test
    public void aTapOnTheBubblesLinkOpensItsPage() throws Exception {
        // The bubble's link points at a page on the test server so the dialog it opens can load
        // it.
        ui.setBubbleLink(server.baseUrl() + "/recommend/page?kind=rules");
        ui.addPlayedSeconds("10001", 60 * 60 - 100);
        startSignedIn("10001");
        idle(3000, () -> bubble() != null);
        Spanned text = (Spanned) bubble().getText();
        // The first ClickableSpan in the bubble's text is the link; calling its onClick does what
        // a tap on it does.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(bubble());   // what the tap on the link calls
        // The link opens in a WapDialog, which must be both the latest dialog and showing.
        assertTrue(ShadowDialog.getLatestDialog() instanceof WapDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
