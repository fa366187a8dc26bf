/*
 * Runs a captcha-confirmed SMS payment in two rounds. beginPay goes through SdkBasePay's
 * permission request and order submission. If the server's order response carries code 200, the
 * captcha callback is told the code was sent; otherwise the payment ends with result 6002.
 * validateCaptcha then posts the user's code with order id, token, uid and game union, and reports
 * one of four codes to the callback: 4 on success, 5 for server code 110120, 6 for no response or
 * network failure, and 7 for other rejections.
 */
package app.pay.sdk.ext;

import android.support.v4.app.FragmentActivity;

import app.core.RechargeSettings;
import app.core.pay.PayTypeRegistry;
import app.core.pay.SdkContext;

import cn.m4399.operate.device.ApiConfig;
import cn.m4399.recharge.model.PayOrder;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callback.PayCallback;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.fragment.concrete.confirm.CaptchaCallback;
import cn.m4399.recharge.utils.common.Logger;

import org.apache.http.Header;
import org.json.JSONObject;

public class CaptchaSmsPay extends SdkBasePay {

    /**
     * Receives both notifications: onCaptchaSmsResult after order creation and onCaptchaResult
     * after validation.
     */
    private CaptchaCallback captchaCallback;

    public CaptchaSmsPay(FragmentActivity activity, int id) {
        super(activity, id);
    }

    /**
     * Must be set before paying. onOrderCreated and validateCaptcha call it without a null check.
     */
    public void setCaptchaCallback(CaptchaCallback cb) {
        captchaCallback = cb;
    }

    public PayOrder getPayParams() {
        return rechargeInfo;
    }

    @Override
    protected RequestParams buildRequestParams(String payId, PayOrder order) {
        RequestParams requestParams = super.buildRequestParams(payId, order);
        // Adds the device info under the phone key on top of the base parameters, so this
        // channel's order request carries it.
        requestParams.put("phone", SdkContext.getDeviceInfo());
        return requestParams;
    }

    public void beginPay(PayOrder order, PayCallback cb) {
        pay(order, cb);
    }

    @Override
    protected void onOrderCreated(JSONObject orderInfo) {
        // A missing code reads as 0 and so counts as failure.
        if (orderInfo.optInt("code", 0) == 200) {
            captchaCallback.onCaptchaSmsResult(true,
                    getStringRes("m4399_rec_sms_get_captcha_success"));
        } else {
            // The hint joins a prefix string with the unknownError text from the registry entry
            // for payId.
            String smsTip = getStringRes("m4399_rec_sms_hint_prefix") +
                    PayTypeRegistry.getById(payId).info.unknownError;

            onPayResult(new PayResult(payId, 6002,
                    getStringRes("m4399_rec_sms_get_captcha_failed"),
                    orderId, smsTip));
        }
    }

    public void validateCaptcha(final String captcha) {
        AsyncHttpClient client = new AsyncHttpClient();

        String url = ApiConfig.PAY_NOTIFY_URL + "?ac=wocode";

        RequestParams params = new RequestParams();
        // orderId comes from the order submission, so validateCaptcha only makes sense after
        // onOrderCreated has run.
        params.put("order", orderId);
        params.put("token", rechargeInfo.getToken());
        params.put("uid", rechargeInfo.getUid());
        params.put("game_union", RechargeSettings.getInstance().getGameUnion());
        params.put("code", captcha);

        Logger.logVerbose(url);
        client.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Logger.logVerbose("validateCaptcha, onSuccess: [ statusCode="
                        + statusCode + ", response=" + response + "]");

                if (response == null) {
                    captchaCallback.onCaptchaResult(false,
                            6,
                            getStringRes("m4399_rec_sms_validate_captcha_network_error"));
                } else if (response.optString("stat", "").equals("success")) {
                    captchaCallback.onCaptchaResult(true,
                            4,
                            getStringRes("m4399_rec_sms_validate_captcha_success"));
                } else {
                    // isNull is true both when error_msg is absent and when it is JSON null;
                    // either case falls back to the default failure text.
                    String errorMsg = response.isNull("error_msg") ?
                            getStringRes("m4399_rec_sms_validate_captcha_failed") :
                            response.optString("error_msg", "");
                    // Code 110120 gets its own tip text and result code 5, and the server's
                    // error_msg is dropped for it.
                    if (!response.isNull("code") && response.optInt("code",
                            0) == 110120) {
                        captchaCallback.onCaptchaResult(false,
                                5,
                                getStringRes("m4399_rec_sms_captcha_error_tip"));
                    } else {
                        captchaCallback.onCaptchaResult(false,
                                7,
                                errorMsg);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error,
                                  JSONObject errorResponse) {
                Logger.logVerbose("validateCaptcha, onFailure: [ statusCode=" + statusCode
                        + ", response=" + errorResponse + "]");
                // Both onFailure overloads are handled because the library calls one or the other
                // depending on whether the error body parsed as JSON. Each reports code 6 with the
                // network error text.
                captchaCallback.onCaptchaResult(false,
                        6,
                        getStringRes("m4399_rec_sms_validate_captcha_network_error"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse,
                                  Throwable error) {
                Logger.logVerbose("validateCaptcha, onFailure: [ statusCode=" + statusCode
                        + ", response=" + errorResponse + "]");
                captchaCallback.onCaptchaResult(false,
                        6,
                        getStringRes("m4399_rec_sms_validate_captcha_network_error"));
            }
        });
    }

    public void onCaptchaResult(boolean isValidated, int resultCode, String msg) {
        if (isValidated) {
            // A validated code starts the base class's SMS timer.
            showSmsTimer();
        } else {
            // Only code 7 ends the payment here, with 6002 and the server's message. Codes 5 and 6
            // take no action, which leaves the payment open.
            switch (resultCode) {
                case 7: {
                    String smsTip = getStringRes("m4399_rec_sms_hint_prefix") +
                            PayTypeRegistry.getById(payId).info.unknownError;
                    onPayResult(new PayResult(payId, 6002, msg,
                            orderId, smsTip));
                    break;
                }
            }
        }
    }

    public static class CaptchaSmsPayFactory implements PaymentFactory {
        @Override
        public CaptchaSmsPay create(FragmentActivity activity, int payId) {
            return new CaptchaSmsPay(activity, payId);
        }
    }
}
