/*
 * Checks an SMS code for a phone number with a single POST. Each request is bracketed by
 * showLoading and hideLoading on the callback. Server code 200 becomes onVerifySuccess. Any other
 * code becomes a localized phone-and-SMS error, and transport failures become the network-error
 * text.
 */
package cn.m4399.operate.verify;

import cn.m4399.operate.device.ApiConfig;
import cn.m4399.operate.device.DeviceManager;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceHelper;

import app.async.http.client.PayHttpClient;

import org.apache.http.Header;
import org.json.JSONObject;

public class SmsVerifyPresenter implements VerifyPresenter {
    private PayHttpClient httpClient;
    private SmsVerifyCallback callback;

    public SmsVerifyPresenter(SmsVerifyCallback callback) {
        this.httpClient = new PayHttpClient();
        this.callback = callback;
    }

    public void cancel() {
        httpClient.cancelAllRequests(true);
    }

    public void verifySms(String smsCode, String phone) {
        // showLoading runs synchronously before the request is queued, and each of the three
        // response handlers calls hideLoading after its result callback, keeping the pair balanced
        // on these paths.
        callback.showLoading();
        RequestParams params = new RequestParams();
        params.put("sms_code", smsCode);
        params.put("phone", phone);
        params.put("device", DeviceManager.getInstance().getDeviceJson());
        Logger.logVerbose(" params: " + params);
        httpClient.post(ApiConfig.SM_PHONE_VALIDATE_URL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.logVerbose(" response: " + response);
                if (response.optInt("code") == 200) {
                    callback.onVerifySuccess();
                } else {
                    // Every non-200 code gets the same local message, and the server's own message
                    // is not shown.
                    callback.onVerifyError(ResourceHelper.getString("m4399_ope_verify_phone_and_sms_error_text"));
                }
                callback.hideLoading();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Logger.logVerbose(" errorResponse: " + errorResponse);
                callback.onVerifyError(ResourceHelper.getString("m4399_ope_verify_network_err_text"));
                callback.hideLoading();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.logVerbose(" responseString: " + responseString);
                callback.onVerifyError(ResourceHelper.getString("m4399_ope_verify_network_err_text"));
                callback.hideLoading();
            }
        });
    }

    /**
     * Besides the result methods, showLoading and hideLoading bracket each verifySms call.
     */
    public interface SmsVerifyCallback {
        void onVerifySuccess();

        void onVerifyError(String message);

        void showLoading();

        void hideLoading();
    }
}
