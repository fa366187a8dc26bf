/*
 * Bridges the bind-phone page and the presenters. Captcha and SMS requests go through one
 * PhoneCaptchaPresenter, whose callbacks are fanned out to the most recently registered picture or
 * SMS callback, and each bind goes through a fresh SmsVerifyPresenter. The host's listener is put
 * in a static field when the bind page opens and cleared when a result is delivered, either by a
 * successful bind or by reset when the page is left. Only one bind listener exists at a time, so
 * opening the page again replaces the earlier one without telling it.
 */
package cn.m4399.operate.control.accountcenter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.ui.activity.CommonActivity;
import cn.m4399.operate.ui.fragment.PhoneBindFragment;
import cn.m4399.operate.verify.PhoneCaptchaPresenter;
import cn.m4399.operate.verify.SmsVerifyPresenter;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * Binding a phone to the signed-in account: the picture code, the SMS code sent to the phone, and
 * the bind itself (the SMS code checked against the phone). The host's bind request opens the bind
 * page and hears its outcome.
 */
public class AccountController {

    public interface PicCodeCallback {
        void onResult(boolean result, Bitmap bitmap, String data);
    }

    public interface SmsCodeCallback {
        void onResult(boolean result, String data);
    }

    public interface BindCallback {
        void onResult(boolean success, String msg);
    }

    // The host's listener of the bind page in progress; it hears one result
    private static OperateCenter.OnPhoneBindResultListener bindListener;

    /**
     * Replaced on each requestPicCode; only the latest caller hears the captcha result.
     */
    private PicCodeCallback picCodeCallback;
    /**
     * Replaced on each requestSmsCode; it hears both SMS sending results and phone-number errors.
     */
    private SmsCodeCallback smsCodeCallback;
    /**
     * Created once per controller, so the captcha id given to setPicCodeId stays with the same
     * presenter that later sends the SMS.
     */
    private final PhoneCaptchaPresenter captchaPresenter = new PhoneCaptchaPresenter(
            new PhoneCaptchaPresenter.PhoneCaptchaCallback() {
                @Override
                public void onSmsSent() {
                    if (smsCodeCallback != null) {
                        // Success carries an empty string as data.
                        smsCodeCallback.onResult(true, "");
                    }
                }

                @Override
                public void onSmsError(String message) {
                    if (smsCodeCallback != null) {
                        smsCodeCallback.onResult(false, message);
                    }
                }

                @Override
                public void onCaptchaLoaded(Bitmap captchaBitmap) {
                    if (picCodeCallback != null) {
                        picCodeCallback.onResult(true, captchaBitmap, "");
                    }
                }

                @Override
                public void onCaptchaError(String message) {
                    // Failure gives a null bitmap and puts the message in data.
                    if (picCodeCallback != null) {
                        picCodeCallback.onResult(false, null, message);
                    }
                }

                // A phone-number problem is reported through the SMS callback, since it comes up
                // while sending the code.
                @Override
                public void onPhoneError(String message) {
                    if (smsCodeCallback != null) {
                        smsCodeCallback.onResult(false, message);
                    }
                }
            });

    public void requestPicCode(PicCodeCallback callback) {
        picCodeCallback = callback;
        // The callback is stored before fetching so a reply that arrives at once still finds it.
        captchaPresenter.fetchCaptcha();
    }

    public void requestSmsCode(String phone, String picCode, SmsCodeCallback callback) {
        smsCodeCallback = callback;
        // The presenter takes the picture code first and the phone second, the reverse of this
        // method's order.
        captchaPresenter.sendSms(picCode, phone);
    }

    public void setPicCodeId(String picCodeId) {
        captchaPresenter.setCaptchaId(picCodeId);
    }

    /**
     * On success the account's data is fetched again (it then carries the bound phone) and the
     * host's listener hears the result.
     */
    public void bindPhone(String phone, String smsCode, final BindCallback callback) {
        // A new presenter for each bind; its loading hooks are left empty, so no progress is shown
        // from here.
        new SmsVerifyPresenter(new SmsVerifyPresenter.SmsVerifyCallback() {
            @Override
            public void onVerifySuccess() {
                // Refreshes the session silently with a null callback so the stored user picks up
                // the bound phone, which checkPhoneBind then reads.
                new LoginValidator().loginSilently(DeviceManager.getInstance().getContext(), true, null);
                // The host's listener is told before the page's callback and is cleared, so it
                // hears the result only once.
                notifyBindResult(true);
                callback.onResult(true, "");
            }

            @Override
            public void onVerifyError(String message) {
                // A failed check leaves the host listener in place, so the page can retry and
                // still report to it.
                callback.onResult(false, message);
            }

            @Override
            public void showLoading() {
            }

            @Override
            public void hideLoading() {
            }
        }).verifySms(smsCode, phone);
    }

    /**
     * The bind page was left without binding.
     */
    public static void reset() {
        // Reports false only if a listener is still pending; after a successful bind it was
        // already cleared, so leaving the page sends nothing more.
        notifyBindResult(false);
    }

    public void bindPhone(Context context, OperateCenter.OnPhoneBindResultListener listener) {
        // Stored before the page starts so the page's result can reach it; a second call
        // overwrites a pending listener.
        bindListener = listener;
        Intent intent = new Intent(context, CommonActivity.class);
        // CommonActivity reads fragment_class to know which fragment to host.
        intent.putExtra("fragment_class", PhoneBindFragment.class.getName());
        // AccountGuide.start adds FLAG_ACTIVITY_NEW_TASK when the context is not an Activity.
        AccountGuide.start(context, intent);
    }

    /**
     * Answers from the signed-in account's data: a bound phone number means bound.
     */
    public void checkPhoneBind(OperateCenter.OnCheckPhoneBindStateListener listener) {
        if (listener != null) {
            // Reads local account data only, with no request; an empty phone counts as unbound.
            listener.onPhoneBindState(!StringUtils.isEmpty(DeviceManager.getInstance().getUserInfo().getBindedPhone()));
        }
    }

    private static void notifyBindResult(boolean bound) {
        // The field is read and cleared before the call, so a listener that starts another bind
        // keeps its new listener and each result is delivered at most once.
        OperateCenter.OnPhoneBindResultListener listener = bindListener;
        bindListener = null;
        if (listener != null) {
            listener.onPhoneBindResult(bound);
        }
    }
}
