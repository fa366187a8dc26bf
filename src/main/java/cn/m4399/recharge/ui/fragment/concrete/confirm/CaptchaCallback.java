/*
 * Reports whether a captcha SMS was sent and whether a captcha validated.
 */
package cn.m4399.recharge.ui.fragment.concrete.confirm;

public interface CaptchaCallback {
    void onCaptchaSmsResult(boolean success, String statusText);

    void onCaptchaResult(boolean success, int statusCode, String statusText);
}
