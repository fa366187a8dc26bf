/*
 * Drives the captcha presenters end to end against the test server. Each presenter gets a callback
 * recorder, and every callback it fires is read back in order with next() or assertNext(). The
 * server side (core) knows the right answer for each captcha id, and the tests read that id from
 * the presenter's private captchaId field, so an attempt can be made to pass or fail on purpose. A
 * fresh captcha is loaded before each new attempt.
 */
package cn.m4399.operate.verify;

import static org.junit.Assert.*;

import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import cn.m4399.operate.CoreRig;
import cn.m4399.recharge.utils.common.ResourceHelper;

@RunWith(RobolectricTestRunner.class)
public class CaptchaJobsTest extends CoreRig {
    private static final String PHONE = "13800000000";

    /**
     * The private captchaId is read by reflection, and it holds the id of the captcha loaded last.
     * Renaming that field breaks these tests at run time, not at compile time.
     */
    private static String captchaId(Object presenter) throws Exception {
        Field f = presenter.getClass().getDeclaredField("captchaId");
        f.setAccessible(true);
        return (String) f.get(presenter);
    }

    @Test
    public void phoneGetsAnSmsCodeBehindThePictureCaptchaAndTheCodeBindsIt() throws Exception {
        init("60001");
        PhoneCaptchaPresenter captcha = new PhoneCaptchaPresenter(recorder(PhoneCaptchaPresenter.PhoneCaptchaCallback.class));
        captcha.fetchCaptcha();
        assertNext("onCaptchaLoaded:android.graphics.Bitmap");
        // A right picture answer with a five-digit phone is still refused, with the phone-number
        // error text from the resources.
        captcha.sendSms(core.captchaAnswer(captchaId(captcha)), "12345");
        assertEquals("onPhoneError:" + ResourceHelper.getString("m4399_ope_verify_sms_phone_number_err_text"), next());
        // After the failed attempt a new captcha is fetched. next() drops its load event, and the
        // answer is read again for the new captcha id.
        captcha.fetchCaptcha();
        next();
        captcha.sendSms(core.captchaAnswer(captchaId(captcha)), PHONE);
        assertEquals("onSmsSent", next());

        SmsVerifyPresenter verify = new SmsVerifyPresenter(recorder(SmsVerifyPresenter.SmsVerifyCallback.class));
        // A wrong code is reported between showLoading and hideLoading. The success case below
        // checks only showLoading and onVerifySuccess.
        verify.verifySms("wrong", PHONE);
        assertEquals("showLoading", next());
        assertEquals("onVerifyError:" + ResourceHelper.getString("m4399_ope_verify_phone_and_sms_error_text"), next());
        assertEquals("hideLoading", next());
        verify.verifySms(core.smsCode(PHONE), PHONE);
        assertEquals("showLoading", next());
        assertEquals("onVerifySuccess", next());
        // The code taken from the server for this phone binds the phone to user 60001.
        assertEquals(PHONE, core.boundPhone("60001"));
    }

    @Test
    public void clickAndSlideCaptchasPassOnlyTheRightAnswer() throws Exception {
        // init(null) starts without a user id, and both captcha kinds still work.
        init(null);
        ClickCaptchaPresenter click = new ClickCaptchaPresenter(recorder(ClickCaptchaPresenter.ClickCaptchaCallback.class));
        click.loadCaptcha(server.baseUrl() + "/captcha/click");
        // The first recorded event carries the captcha's prompt text, which must include the
        // checked word.
        assertTrue(next().contains("方块"));
        // A single point at (1, 1) fails with the error message checked next.
        click.verifyClick(List.of(new Pair<>(1, 1)));
        assertEquals("onError:点击位置不正确", next());
        click.loadCaptcha(server.baseUrl() + "/captcha/click");
        next();
        List<Pair<Integer, Integer>> points = new ArrayList<>();
        // Each answer point is an int pair {x, y}, turned into the Pair list that verifyClick
        // takes.
        for (int[] p : core.clickAnswer(captchaId(click))) points.add(new Pair<>(p[0], p[1]));
        click.verifyClick(points);
        assertEquals("onVerified", next());

        SlideCaptchaPresenter slide = new SlideCaptchaPresenter(recorder(SlideCaptchaPresenter.SlideCaptchaCallback.class));
        slide.loadCaptcha(server.baseUrl() + "/captcha/jigsaw");
        assertNext("onCaptcha:cn.m4399.operate.ui.widget.captcha.CaptchaData");
        // the answer travels as Base64 (URL-safe, unpadded) of {"x":N}
        core.expectSlideAnswer(captchaId(slide), Base64.getUrlEncoder().withoutPadding().encodeToString("{\"x\":137}".getBytes()));
        slide.verifySlide(137);
        assertEquals("onVerified", next());
        // The token validation endpoint is hit two times across three verify attempts, one of
        // which failed.
        assertEquals(2, server.hits("/captcha/token/validate"));
    }
}
