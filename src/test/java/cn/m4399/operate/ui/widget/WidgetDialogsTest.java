/*
 * Tests of the SDK's dialogs, opened through the OperateCenter calls and SDK screens that open
 * them. The name-auth form, the under-age tip and the incomplete-info tip hand the player between
 * each other, and every ending reports to one listener that appends to authed: the idcard state,
 * or -1 for a cancel. shownDialog waits until the latest dialog has the wanted type and is
 * showing, and submit fills and sends the form. The quit, greeting and contact-service dialogs are
 * checked through their own callbacks, timers and intents.
 */
package cn.m4399.operate.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.CoreRig;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.recharge.utils.common.ResourceHelper;
import operate.stubserver.CoreEndpoints;
import operate.stubserver.WidgetEndpoints;

/** The SDK's dialogs, opened the way the game or the SDK's screens open them. */
@RunWith(RobolectricTestRunner.class)
public class WidgetDialogsTest extends CoreRig {
    private static final String ADULT_ID = "110105199003071239";   // born 1990, valid check digit
    private static final String CHILD_ID = "110105201503071235";   // born 2015

    private final List<Integer> authed = new ArrayList<>();   // idcard states; -1 for a cancel
    /**
     * One listener serves every test, so authed lists the callbacks in the order they came; a
     * cancel shows up as -1.
     */
    private final OperateCenter.NameAuthSuccessListener authListener = new OperateCenter.NameAuthSuccessListener() {
        public void onAuthSuccess(int status) { authed.add(status); }
        public void onCancel() { authed.add(-1); }
    };

    /**
     * Only the latest dialog counts, so an older one still on screen can't satisfy the wait. It
     * waits up to 5 s, and the assert message prints the dialog found when the wait runs out.
     */
    private Dialog shownDialog(Class<? extends Dialog> type) throws InterruptedException {
        idleUntil(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing(), 5000);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(d), type.isInstance(d) && d.isShowing());
        return d;
    }

    private static TextView view(Dialog d, String id) {
        return d.findViewById(ResourceHelper.getIdId(id));
    }

    /**
     * Fills the name and ID fields and presses submit. ID checks happen in the client first: a bad
     * check digit gets a toast and sends no request.
     */
    private static void submit(Dialog form, String name, String id) {
        view(form, "id_bind_realname").setText(name);
        view(form, "id_bind_identify").setText(id);
        view(form, "id_bind_submit").performClick();
    }

    @Test
    public void nameAuthBindsAnAdultsIdCard() throws Exception {
        init("10001");
        OperateCenter.getInstance().nameAuth(game, authListener);
        Dialog form = shownDialog(NameAuthenticationDialog.class);

        submit(form, "张三", ADULT_ID);
        idleUntil(() -> !authed.isEmpty(), 5000);

        // 3 is the state the server stores for an adult ID, both in the callback and in the stored
        // idcard_state.
        assertEquals(List.of(3), authed);
        assertFalse(form.isShowing());
        assertEquals(3, CoreEndpoints.of(server).idInfo("10001").get("idcard_state"));
    }

    @Test
    public void nameAuthKeepsTheFormOnABadIdOrTheServersRefusal() throws Exception {
        init("10001");
        OperateCenter.getInstance().nameAuth(game, authListener);
        Dialog form = shownDialog(NameAuthenticationDialog.class);

        submit(form, "张三", "110105199003071238");   // wrong check digit
        assertEquals(ResourceHelper.getString("m4399_ope_bind_id_series_error"), ShadowToast.getTextOfLatestToast());
        // The bad check digit was caught before any request, so the realname endpoint has no hits.
        assertEquals(0, server.hits("/user/realname"));

        submit(form, "张", ADULT_ID);   // the server wants 2 to 15 ideographs
        // The count must pass 1 because the check-digit toast above was the first; the second one
        // carries the server's refusal.
        idleUntil(() -> server.hits("/user/realname") == 1 && ShadowToast.shownToastCount() > 1, 5000);
        assertEquals("姓名“张”不正确", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isShowing());
        assertTrue(authed.isEmpty());
    }

    @Test
    public void anUnderAgeIdGetsTheTipAndIsBoundOnlyWhenThePlayerInsists() throws Exception {
        // Each setAuthTip call gives the texts for one tip dialog, under the key that the dialog
        // asks for.
        CoreEndpoints.of(server).setAuthTip("sdk_smrz_window_ok", "未成年提示", "你未满18周岁", "返回修改", "继续提交");
        init("10001");
        DeviceManager.getInstance().setActive(true);   // as a login on the login page leaves it
        OperateCenter.getInstance().nameAuth(game, authListener);
        Dialog form = shownDialog(NameAuthenticationDialog.class);

        submit(form, "李四", CHILD_ID);
        // The under-age ID brings the tip in place of the form, before any request is sent.
        Dialog tip = shownDialog(UnderAgeDialog.class);
        assertFalse(form.isShowing());
        assertEquals(0, server.hits("/user/realname"));

        view(tip, "id_bind_cancel").performClick();   // "继续提交"
        idleUntil(() -> !authed.isEmpty(), 5000);
        // Insisting binds the ID anyway; the callback reports state 2, not the adult's 3.
        assertEquals(List.of(2), authed);
        assertFalse(tip.isShowing());
    }

    @Test
    public void theTipsLeadBackToTheFilledFormAndTheCloseIconCancels() throws Exception {
        CoreEndpoints.of(server).setAuthTip("sdk_smrz_window_ok", "未成年提示", "你未满18周岁", "返回修改", "继续提交");
        CoreEndpoints.of(server).setAuthTip("sdk_smrz_window_cancle", "信息未完善", "未实名将限制游戏时间", "好的", "去填写");
        init("10001");
        DeviceManager.getInstance().setActive(true);
        OperateCenter.getInstance().nameAuth(game, authListener);
        submit(shownDialog(NameAuthenticationDialog.class), "李四", CHILD_ID);
        // The tip's id_bind_submit leads back to the form, and the form still holds the ID typed
        // before.
        view(shownDialog(UnderAgeDialog.class), "id_bind_submit").performClick();   // back to the form

        Dialog again = shownDialog(NameAuthenticationDialog.class);
        assertEquals(CHILD_ID, view(again, "id_bind_identify").getText().toString());
        // Cancelling the form does not end the flow; it shows the incomplete-info tip first.
        view(again, "id_bind_cancel").performClick();
        Dialog unPerfect = shownDialog(UnPerfectTipDialog.class);
        view(unPerfect, "m4399_ope_id_tv_write").performClick();   // fill it in after all

        Dialog third = shownDialog(NameAuthenticationDialog.class);
        assertEquals("李四", view(third, "id_bind_realname").getText().toString());
        // Cancelling the dialog itself acts like its cancel button and brings the tip back; only
        // the tip's close icon ends the flow, with a single -1.
        third.cancel();
        view(shownDialog(UnPerfectTipDialog.class), "m4399_ope_id_iv_close").performClick();
        assertEquals(List.of(-1), authed);
    }

    @Test
    public void theQuitDialogTellsTheGameWhetherToQuit() throws Exception {
        init("10001");
        List<Boolean> quit = new ArrayList<>();
        // The callback is appended to quit, so the list records each answer in order.
        OperateCenter.getInstance().showQuitDialog(game, quit::add);
        Dialog d = shownDialog(QuitAlertDialog.class);
        // The negative button reports false and closes the dialog; the positive one on the second
        // dialog reports true.
        view(d, "alert_dialog_negative").performClick();
        assertEquals(List.of(false), quit);
        assertFalse(d.isShowing());

        OperateCenter.getInstance().showQuitDialog(game, quit::add);
        view(shownDialog(QuitAlertDialog.class), "alert_dialog_positive").performClick();
        assertEquals(List.of(false, true), quit);
    }

    @Test
    public void aLoginGreetsThePlayerForAFewSeconds() throws Exception {
        init("10001");
        // The stored session makes init sign in, which is enough to bring the greeting with the
        // account's nickname.
        Dialog greeting = shownDialog(DialogGreeting.class);
        assertEquals("欢迎回来，玩家", view(greeting, "tv_greeting").getText().toString());
        idleUntil(() -> !greeting.isShowing(), 5000);   // 6 s after the login
        assertFalse(greeting.isShowing());
    }

    @Test
    public void theUserCentresIndexRecordsACircleVisitAndOffersTheServicePhone() throws Exception {
        // client_phone holds "number,hours". For "4001234,9:00-18:00" the label shows 4001234 with
        // the hours in brackets, and the dial intent is tel:4001234.
        server.setGameConfig("test-game", "client_phone", "4001234,9:00-18:00");
        init("10001");
        UserCenterActivity uc = Robolectric.buildActivity(UserCenterActivity.class, new Intent(game, UserCenterActivity.class)).setup().get();
        GameCircleView circle = uc.findViewById(ResourceHelper.getIdId("circle_view"));
        AdapterView<?> forums = circle.findViewById(ResourceHelper.getIdId("dynamic_lv"));
        // The circle's forum list is filled asynchronously, so the item click waits for its
        // adapter.
        idleUntil(() -> forums.getAdapter() != null, 5000);

        uc.findViewById(ResourceHelper.getIdId("index_client_qq")).performClick();
        Dialog contact = shownDialog(ContactServiceDialog.class);
        assertEquals("客服电话：4001234（9:00-18:00）", view(contact, "contact_phone_label").getText().toString());
        view(contact, "contact_phone").performClick();
        Intent dial = shadowOf(uc).getNextStartedActivity();
        assertEquals("tel:4001234", dial.getDataString());

        // performItemClick needs a row view, so row 0 is built from the adapter; the click makes
        // the server record a visit, with the uid as its first field.
        forums.performItemClick(forums.getAdapter().getView(0, null, forums), 0, 0);
        idleUntil(() -> !WidgetEndpoints.of(server).visits().isEmpty(), 5000);
        assertEquals("10001", WidgetEndpoints.of(server).visits().get(0)[0]);
    }

    @Test
    public void aPastedNameLosesOnlyItsDisallowedCharacters() throws Exception {
        init("10001");
        OperateCenter.getInstance().nameAuth(game, authListener);
        TextView name = view(shownDialog(NameAuthenticationDialog.class), "id_bind_realname");
        // Thirty digits are appended to a valid name; the field keeps only the two ideographs.
        name.setText("张三" + "1234567890".repeat(3));
        assertEquals("张三", name.getText().toString());
    }
}
