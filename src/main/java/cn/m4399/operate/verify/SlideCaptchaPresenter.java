/*
 * Runs a slide-captcha check in the same three steps as the click variant, but the answer is a
 * single horizontal offset. loadCaptcha turns the two base64 images into CaptchaData via
 * CaptchaImages and stores the captcha id. verifySlide sends the encoded offset with that id; a
 * code 100 token is passed to validateToken, which expects code 200 and reports onVerified or
 * onError. Load problems go to onMessage, and check problems go to onError. All requests share one
 * client, which cancel clears.
 */
package cn.m4399.operate.verify;

import cn.m4399.operate.device.ApiConfig;
import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.ui.widget.captcha.CaptchaData;
import cn.m4399.operate.ui.widget.captcha.CaptchaImages;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.StringEncoder;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceHelper;

import app.async.http.client.PayHttpClient;

import org.apache.http.Header;
import org.json.JSONObject;

public class SlideCaptchaPresenter implements VerifyPresenter {
    private PayHttpClient httpClient;
    private SlideCaptchaCallback callback;
    /**
     * Package-private, so other code in this package can read or replace it. Within the class it
     * is set by loadCaptcha and read by verifySlide and validateToken.
     */
    String captchaId;

    public SlideCaptchaPresenter(SlideCaptchaCallback callback) {
        httpClient = new PayHttpClient();
        this.callback = callback;
    }

    /**
     * Final step, called only after verifySlide gets code 100: it confirms the token for the
     * current captcha id. Only code 200 counts as verified; any other code passes the server
     * message to onError.
     */
    private void validateToken(String verifyToken) {
        RequestParams params = new RequestParams();
        params.put("captcha_id", captchaId);
        params.put("v_token", verifyToken);
        params.put("device", DeviceManager.getInstance().getDeviceJson());
        Logger.logVerbose("validateToken params: " + params);
        httpClient.post(ApiConfig.VALIDATE_TOKEN_URL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.logVerbose("validateToken response: " + response);
                if (response.optInt("code") == 200) {
                    callback.onVerified();
                } else {
                    callback.onError(response.optString("message"));
                }
            }

            // Failure with a JSON body: the body is logged and the generic network-error text is
            // shown.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Logger.logVerbose("validateToken errorResponse: " + errorResponse);
                callback.onError(ResourceHelper.getString("m4399_ope_verify_network_err_text"));
            }

            // Failure with a non-JSON body is handled the same way.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.logVerbose("validateToken responseString: " + responseString);
                callback.onError(ResourceHelper.getString("m4399_ope_verify_network_err_text"));
            }
        });
    }

    public void cancel() {
        httpClient.cancelAllRequests(true);
    }

    /**
     * Fetches a new challenge from the given URL. Success requires code 100; any other code passes
     * the server message to onMessage, and network failures pass the localized network-error
     * string.
     */
    public void loadCaptcha(String url) {
        httpClient.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.logVerbose(" response: " + response);

                if (response.optInt("code") == 100) {
                    JSONObject result = response.optJSONObject("result");
                    // Both image fields go to CaptchaImages.decodeCaptcha, and its result is
                    // passed to onCaptcha without further checks.
                    CaptchaData captcha = CaptchaImages.decodeCaptcha(result.optString("img"), result.optString("img2"));
                    // Stored before onCaptcha fires, so a verifySlide triggered from that callback
                    // already sends the new id.
                    captchaId = result.optString("captchaId");
                    callback.onCaptcha(captcha);
                } else {
                    callback.onMessage(response.optString("message"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Logger.logVerbose("validate errorResponse: " + errorResponse);
                callback.onMessage(ResourceHelper.getString("m4399_ope_verify_network_err_text"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.logVerbose("validate responseString: " + responseString);
                callback.onMessage(ResourceHelper.getString("m4399_ope_verify_network_err_text"));
            }
        });
    }

    /**
     * Verify the correctness of the slide form:
     */
    public void verifySlide(int x) {
        // The offset is wrapped as a small JSON object; for example, x = 120 gives {"x":120}.
        String args = String.format("{\"x\":%d}", x);
        // The encoded form, not the raw JSON, is sent as v. The click presenter instead sends its
        // JSON unencoded.
        String encoded = StringEncoder.encode(args);

        RequestParams params = new RequestParams();
        params.put("refer", "sdk");
        params.put("captchaId", captchaId);
        params.put("v", encoded);
        Logger.logVerbose(" params: " + params);
        // Checks the offset against the current captcha id. Code 100 hands the returned token to
        // validateToken, so onVerified fires only after both requests succeed; any other code or a
        // network failure ends in onError.
        httpClient.get(ApiConfig.JIGSAW_CHECK_URL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.logVerbose("validate response: " + response);
                if (response.optInt("code") == 100) {
                    JSONObject result = response.optJSONObject("result");
                    String token = result.optString("token");

                    validateToken(token);
                } else {
                    callback.onError(response.optString("message"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Logger.logVerbose("validate errorResponse: " + errorResponse);
                callback.onError(ResourceHelper.getString("m4399_ope_verify_network_err_text"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.logVerbose("validate responseString: " + responseString);
                callback.onError(ResourceHelper.getString("m4399_ope_verify_network_err_text"));
            }
        });
    }

    /**
     * onCaptcha and onMessage come from loadCaptcha, while onVerified and onError come from
     * verifySlide and validateToken.
     */
    public interface SlideCaptchaCallback {
        void onVerified();

        void onError(String message);

        void onCaptcha(CaptchaData captcha);

        void onMessage(String message);
    }
}
