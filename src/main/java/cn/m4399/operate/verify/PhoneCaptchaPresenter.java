/*
 * Gets an SMS code sent to a phone number, with an image captcha in front of the request.
 * fetchCaptcha loads the captcha and stores its id; sendSms posts that id together with the user's
 * captcha answer and the phone number. The stored id is the state the two calls share, so
 * fetchCaptcha must succeed, or setCaptchaId be called, before sendSms. Captcha outcomes arrive
 * through onCaptchaLoaded or onCaptchaError. SMS outcomes arrive through onSmsSent, onPhoneError
 * or onSmsError.
 */
package cn.m4399.operate.verify;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import cn.m4399.operate.device.ApiConfig;
import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.model.UserInfo;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceHelper;

import app.async.http.client.PayHttpClient;

import org.apache.http.Header;
import org.json.JSONObject;

public class PhoneCaptchaPresenter implements VerifyPresenter {
    private PhoneCaptchaCallback callback;
    private PayHttpClient httpClient;
    /**
     * Written by fetchCaptcha's success path and by setCaptchaId, and read only by sendSms.
     */
    private String captchaId;

    public PhoneCaptchaPresenter(PhoneCaptchaCallback callback) {
        this.httpClient = new PayHttpClient();
        this.callback = callback;
    }

    public void cancel() {
        httpClient.cancelAllRequests(true);
    }

    /**
     * Replaces the captcha id sent with sendSms (an empty id makes the next SMS request need a
     * fresh captcha).
     */
    public void setCaptchaId(String captchaId) {
        this.captchaId = captchaId;
    }

    /**
     * A null or empty captcha answer is rejected locally with onSmsError(""), and no request is
     * made. The phone number is not checked here; validating it is left to the server's response
     * codes.
     */
    public void sendSms(String captchaCode, String phone) {
        if (captchaCode == null || captchaCode.isEmpty()) {
            callback.onSmsError("");
            return;
        }

        RequestParams params = new RequestParams();
        params.put("device", DeviceManager.getInstance().getDeviceJson());
        params.put("captcha_id", captchaId);
        params.put("captcha_code", captchaCode);
        params.put("phone", phone);
        Logger.logVerbose(" params: " + params);
        httpClient.post(ApiConfig.SM_PHONE_SMS_URL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.logVerbose(" response: " + response);
                // Code 200 means the SMS was sent. Code 10211 is mapped to the localized
                // wrong-phone-number text through onPhoneError. Any other code gives onSmsError
                // with an empty message.
                int code = response.optInt("code");
                if (code == 200) {
                    callback.onSmsSent();
                } else if (code == 10211) {
                    callback.onPhoneError(ResourceHelper.getString("m4399_ope_verify_sms_phone_number_err_text"));
                } else {
                    callback.onSmsError("");
                }
            }

            // The two failure overloads differ only in whether the body parsed as JSON; both
            // report the localized network-error string through onSmsError.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.logVerbose(" onFailure: " + responseString + " , headers");
                callback.onSmsError(ResourceHelper.getString("m4399_ope_verify_network_err_text"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                callback.onSmsError(ResourceHelper.getString("m4399_ope_verify_network_err_text"));
            }
        });
    }

    /**
     * Loads the image captcha whose id is sent along with the SMS request.
     */
    public void fetchCaptcha() {
        // State is added only when it is non-empty, so the request goes out without that field
        // rather than with a blank value.
        RequestParams params = new RequestParams();
        params.put("device", DeviceManager.getInstance().getDeviceJson());
        UserInfo userInfo = DeviceManager.getInstance().getUserInfo();
        if (!TextUtils.isEmpty(userInfo.getState())) {
            params.put("state", userInfo.getState());
        }
        Logger.logVerbose(" params: " + params);
        httpClient.post(ApiConfig.CAPTCHA_URL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.logVerbose(" response: " + response);
                if (response.optInt("code") == 200) {
                    JSONObject result = response.optJSONObject("result");
                    // The id is stored before the image is decoded and before onCaptchaLoaded
                    // runs. It therefore replaces the previous id even if the image cannot be
                    // decoded, and the next sendSms sends it.
                    captchaId = result.optString("captcha_id");
                    String base64Image = result.optString("image");
                    Logger.logError(base64Image);
                    byte[] captchaBytes = Base64.decode(base64Image, Base64.DEFAULT);
                    // decodeByteArray returns null for bytes that are not a decodable image, and
                    // that null is passed to onCaptchaLoaded.
                    Bitmap captchaImage = BitmapFactory.decodeByteArray(captchaBytes, 0, captchaBytes.length);

                    callback.onCaptchaLoaded(captchaImage);
                } else {
                    String message = response.optString("message");
                    callback.onCaptchaError(message);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.logVerbose(" responseString: " + responseString);
                callback.onCaptchaError(ResourceHelper.getString("m4399_ope_verify_network_err_text"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                callback.onCaptchaError(ResourceHelper.getString("m4399_ope_verify_network_err_text"));
            }
        });
    }

    /**
     * Captcha loading and SMS sending report through separate methods, so a failure in one step
     * never arrives through the other step's callbacks.
     */
    public interface PhoneCaptchaCallback {
        void onSmsSent();

        void onSmsError(String message);

        void onCaptchaLoaded(Bitmap captchaBitmap);

        void onCaptchaError(String message);

        void onPhoneError(String message);
    }
}
