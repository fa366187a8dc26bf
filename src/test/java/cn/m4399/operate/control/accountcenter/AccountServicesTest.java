/*
 * Robolectric tests of the account services, run against the local test server that
 * AccountJobsBase provides. They cover activation after login, the real-name ID page, phone
 * binding with picture and SMS codes, page-URL fallback, the service-popup report, VIP personal
 * info and paste filtering on the name field. Each test first seeds server state or a stored
 * session, then calls init() before driving the SDK. Because HTTP answers arrive later, each test
 * waits with idleUntil, reaches screens through nextScreen, and finds views by their resource
 * names through view(). Toast checks read ShadowToast's latest text, so a wait must be tied to a
 * new toast or to its exact text.
 */
package cn.m4399.operate.control.accountcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.loopj.android.http.RequestParams;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.device.ApiConfig;
import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.model.UserInfo;
import cn.m4399.operate.ui.activity.CommonActivity;
import cn.m4399.operate.ui.activity.LoginActivity;
import cn.m4399.recharge.utils.common.ResourceHelper;
import operate.stubserver.CoreEndpoints;
import operate.stubserver.StandInServer;
import operate.stubserver.UiEndpoints;

public class AccountServicesTest extends AccountJobsBase {

    /**
     * Reads a private field by reflection from the object's runtime class only; getDeclaredField
     * does not search superclasses, so a field declared in a parent fails the test with an
     * AssertionError rather than returning null.
     */
    private static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void clickAndWaitForToast(View button) throws InterruptedException {
        // The count is taken before the click so the wait ends on a new toast even when its text
        // equals the previous one; waiting on text alone would return at once when the same
        // message repeats.
        int shown = ShadowToast.shownToastCount();
        button.performClick();
        idleUntil(() -> ShadowToast.shownToastCount() > shown);
    }

    @Test
    public void anAccountNotYetActivatedIsActivatedWithACodeAfterLogin() throws Exception {
        String uid = UiEndpoints.of(server).registerUser("fresh", "pw", "新号");
        // Clearing the activated flag after registration makes login stop on the activation page
        // (a CommonActivity) instead of finishing.
        UiEndpoints.of(server).setUserField(uid, "activated", false);
        // Only this code exists on the server; WRONG-1 is never added, so the first submit must be
        // rejected.
        CoreEndpoints.of(server).addActivationCode("GIFT-2024");
        init();
        OperateCenter.getInstance().login(game, loginListener);
        signInOnPage(nextScreen(LoginActivity.class), "fresh", "pw");

        CommonActivity page = nextScreen(CommonActivity.class);
        View root = page.getWindow().getDecorView();
        EditText code = view(root, "activation_code_edit");
        code.setText("WRONG-1");
        view(root, "activation_sure").performClick();
        // The rejection toast names the typed code and appears only after the server answers, so
        // the wait is on that exact text.
        idleUntil(() -> "激活码“WRONG-1”无效".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("激活码“WRONG-1”无效", ShadowToast.getTextOfLatestToast());
        code.setText("GIFT-2024");
        // The success message is not checked; any new toast marks that the answer came back before
        // the page and user state are asserted.
        clickAndWaitForToast(view(root, "activation_sure"));

        assertTrue(page.isFinishing());
        assertTrue(DeviceManager.getInstance().getUserInfo().isActivated());
        // The server records which uid redeemed the code, which proves the code was applied to the
        // account that just signed in.
        assertEquals(uid, CoreEndpoints.of(server).activationCodeUser("GIFT-2024"));
    }

    @Test
    public void theIdPageTakesOnlyAChineseNameAndKeepsTheServersVerdict() throws Exception {
        // A stored session for 10001 before init means the SDK starts signed in, so no login
        // screen is needed to reach the ID page.
        storeSession("10001", "player1");
        init();
        View page = openIdBindPage();
        EditText name = view(page, "id_bind_realname");
        ((EditText) view(page, "id_bind_identify")).setText("11010519491231002X");

        name.setText("Tom");
        // The Latin name is refused locally: the toast is checked with no idling, and the zero
        // hits on /user/realname show that the check runs before any request is sent.
        view(page, "id_bind_submit").performClick();
        assertEquals(ResourceHelper.getString("m4399_ope_bind_id_real_name_limit_chinese"), ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.hits("/user/realname"));

        name.setText("张三");
        // With a Chinese name the request goes out, and the test waits for the server's answer
        // toast before reading the user state.
        clickAndWaitForToast(view(page, "id_bind_submit"));
        UserInfo user = DeviceManager.getInstance().getUserInfo();
        // The same value 3 is asserted in the local UserInfo and in the server's record, so the
        // client keeps the state the server returned.
        assertEquals(3, user.getIdcardState());
        assertTrue(user.isIdChecked() && user.isIdCheckedReal());
        assertEquals(3, CoreEndpoints.of(server).idInfo("10001").get("idcard_state"));
    }

    @Test
    public void thePhoneIsBoundAfterThePictureAndSmsCodes() throws Exception {
        storeSession("10001", "player1");
        init();
        // A one-element array lets the lambda store the result; null means the listener has not
        // been called yet, which is distinct from false.
        final Boolean[] bound = {null};
        OperateCenter.getInstance().bindPhone(game, b -> bound[0] = b);
        CommonActivity page = nextScreen(CommonActivity.class);
        View root = page.getWindow().getDecorView();
        // The user reads the picture code shown (the stand-in keeps what it drew for that id)
        Object presenter = field(field(page.getSupportFragmentManager().getFragments().get(0), "bindPresenter"), "captchaPresenter");
        // The id is set only after the picture request answers, so it is read only once it is no
        // longer null.
        idleUntil(() -> field(presenter, "captchaId") != null);
        String picture = CoreEndpoints.of(server).captchaAnswer((String) field(presenter, "captchaId"));

        ((EditText) view(root, "phone_bind_phone")).setText("13800138000");
        ((EditText) view(root, "phone_bind_code")).setText(picture);
        // The picture code typed here must match what the server drew, or no SMS code is issued
        // for the phone.
        view(root, "phone_bind_send_msg_code").performClick();
        // Sending the SMS is asynchronous; the server keeps the code per phone number, and the
        // test reads it from there.
        idleUntil(() -> CoreEndpoints.of(server).smsCode("13800138000") != null);
        assertNotNull(CoreEndpoints.of(server).smsCode("13800138000"));

        EditText sms = view(root, "phone_bind_msg_code");
        sms.setText("wrong");
        view(root, "phone_bind_sure").performClick();
        // waits for this answer's toast (the SMS-sent toast may come in between)
        String error = ResourceHelper.getString("m4399_ope_verify_phone_and_sms_error_text");
        idleUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        // A wrong SMS code must not reach the bind listener at all.
        assertNull(bound[0]);

        sms.setText(CoreEndpoints.of(server).smsCode("13800138000"));
        view(root, "phone_bind_sure").performClick();
        idleUntil(() -> bound[0] != null);
        assertEquals(Boolean.TRUE, bound[0]);
        assertEquals("13800138000", CoreEndpoints.of(server).boundPhone("10001"));
        assertTrue(page.isFinishing());
        // the account's data, fetched again after the bind, carries the phone
        Boolean[] checked = {false};
        // The account data is fetched again after the bind and arrives later, so checkPhoneBind is
        // called on each pass and the loop ends once the latest stored answer is true.
        idleUntil(() -> {
            OperateCenter.getInstance().checkPhoneBind(b -> checked[0] = b);
            return checked[0];
        });
        assertTrue(checked[0]);
    }

    @Test
    public void aPageUrlFallsBackToItsBackupWhenTheMainPageDoesNotAnswer() throws Exception {
        storeSession("10001", "player1");
        init();
        List<String> links = new ArrayList<>();
        // Each callback appends url then backup, so every request adds exactly two entries to
        // links.
        WebPageHelper.LinkCallback callback = (url, backup) -> links.addAll(Arrays.asList(url, backup));
        String page = server.baseUrl() + "/web/bind_phone/10001/1";

        WebPageHelper.requestPageUrl(game, ApiConfig.oauthGetUrl, ApiConfig.bindPhoneAction, callback);
        idleUntil(() -> links.size() == 2);
        // By default the server gives no backup, so the callback gets the page URL and an empty
        // string.
        assertEquals(Arrays.asList(page, ""), links);

        CoreEndpoints.of(server).setPageBackup(true);
        links.clear();
        WebPageHelper.requestPageUrl(game, ApiConfig.oauthGetUrl, ApiConfig.bindPhoneAction, callback);
        idleUntil(() -> links.size() == 2);
        // With backup enabled, the backup is the page URL followed by "/backup".
        assertEquals(Arrays.asList(page, page + "/backup"), links);

        // Once the main page answers 503, both arguments become the backup URL, as the next
        // assertion shows.
        server.route("/web/bind_phone", r -> new StandInServer.Response(503, "text/plain", new byte[0]));
        links.clear();
        WebPageHelper.requestPageUrl(game, ApiConfig.oauthGetUrl, ApiConfig.bindPhoneAction, callback);
        idleUntil(() -> links.size() == 2);
        assertEquals(Arrays.asList(page + "/backup", page + "/backup"), links);
    }

    @Test
    public void stoppingTheServicePopupIsReportedAndKept() throws Exception {
        storeSession("10001", "player1");
        init();
        List<Object> result = new ArrayList<>();
        // Only the ok flag from the callback is recorded; the message is ignored.
        new CustomerServiceHelper().reportCloseAlert((ok, msg) -> result.add(ok));
        idleUntil(() -> !result.isEmpty());

        assertEquals(Arrays.asList(true), result);
        // Success is checked on both sides: the local close-alert state is 1, and the server holds
        // a stop-popup state for 10001.
        assertEquals(1, DeviceManager.getInstance().getUserInfo().getCloseAlertState());
        assertNotNull(CoreEndpoints.of(server).stopPopState("10001"));
    }

    @Test
    public void vipPersonalInfoIsSavedAndReadBackAndFailuresAreReportedOnce() throws Exception {
        storeSession("10001", "player1");
        init();
        PersonalInfoApi api = new PersonalInfoApi();
        List<Object> results = new ArrayList<>();
        RequestParams fields = new RequestParams();
        fields.put("personal_qq", "123456");
        fields.put("personal_birthday", "1990-03-07");
        // The fetch starts only after the submit has answered, so the read-back sees the saved
        // fields.
        api.submitPersonalInfo(fields, (ok, msg) -> results.add(ok));
        idleUntil(() -> !results.isEmpty());
        api.fetchPersonalInfo(game, (ok, msg, info) -> results.add(info.getQq() + "/" + info.getBirthday()));
        idleUntil(() -> results.size() == 2);
        // The expected list pairs the submit's true with the QQ and birthday read back, joined by
        // a slash.
        assertEquals(Arrays.asList(true, "123456/1990-03-07"), results);

        // The server fails: with a JSON body, and with a page that is not JSON
        server.route("/vip/info", r -> StandInServer.Response.json(500, Map.of("code", 500)));
        server.route("/vip/info/set", r -> new StandInServer.Response(500, "text/html",
                "<h1>error</h1>".getBytes(StandardCharsets.UTF_8)));
        results.clear();
        api.fetchPersonalInfo(game, (ok, msg, info) -> results.add(ok));
        // Empty params are enough here, because the route fails every submit whatever it carries.
        api.submitPersonalInfo(new RequestParams(), (ok, msg) -> results.add(ok));
        idleUntil(() -> results.size() >= 2);
        // The exact list is asserted after the wait, so a callback that fired twice before the
        // wait ended fails the test.
        assertEquals(Arrays.asList(false, false), results);
    }

    @Test
    public void aLongPastedNameIsCutToItsChineseAndToTheLimit() throws Exception {
        storeSession("10001", "player1");
        init();
        EditText name = view(openIdBindPage(), "id_bind_realname");
        // Pasting goes through the real clipboard service and the field's paste action, so the
        // field's input filtering runs just as on a user paste.
        ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);

        clipboard.setPrimaryClip(ClipData.newPlainText("name", "1234567890123456789012345678901234567890张三"));
        name.onTextContextMenuItem(android.R.id.paste);
        // Forty digits followed by two Chinese characters: the digits are dropped and only the
        // Chinese remains.
        assertEquals("张三", name.getText().toString());

        name.setText("");
        clipboard.setPrimaryClip(ClipData.newPlainText("name", "Abcdefghijklmnopqrstuvwxyzabcdefghijklmn"));
        name.onTextContextMenuItem(android.R.id.paste);
        // Forty Latin letters are kept as letters but cut to the first 30 (the 26-letter alphabet
        // plus "abcd").
        assertEquals("Abcdefghijklmnopqrstuvwxyzabcd", name.getText().toString());
    }
}
