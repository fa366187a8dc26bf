/*
 * Runs a click-captcha check as three chained network steps on one shared client, with results
 * reported through ClickCaptchaCallback. loadCaptcha fetches a challenge, decodes its base64 image
 * and prompt text, and stores the captcha id. verifyClick sends the user's tapped points with that
 * id; a success token from it is passed to validateToken, whose answer becomes onVerified or
 * onError. The stored id is the only state shared between the steps, so a successful loadCaptcha
 * must come before verifyClick. cancel drops whatever request in the chain is pending.
 */
package cn.m4399.operate.verify;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Pair;

import cn.m4399.operate.device.ApiConfig;
import cn.m4399.operate.device.DeviceManager;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceHelper;

import app.async.http.client.PayHttpClient;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class ClickCaptchaPresenter implements VerifyPresenter {
    private PayHttpClient httpClient;
    /**
     * Written only by a successful loadCaptcha response and read by verifyClick and validateToken;
     * it is null until the first load succeeds.
     */
    private String captchaId;
    private ClickCaptchaCallback callback;

    public ClickCaptchaPresenter(ClickCaptchaCallback callback) {
        this.httpClient = new PayHttpClient();
        this.callback = callback;
    }

    /**
     * Final step, reached only from verifyClick's success path: it asks the server whether the
     * token belongs to the current captcha id. Success here is code 200, unlike the code 100 the
     * captcha endpoints return; any other code forwards the server's message to onError.
     */
    private void validateToken(String token) {
        RequestParams params = new RequestParams();
        params.put("captcha_id", captchaId);
        params.put("v_token", token);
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

            // Failure whose body parsed as a JSON object; the body is only logged, and the user
            // gets the generic localized network-error string.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Logger.logVerbose("validateToken errorResponse: " + errorResponse);
                callback.onError(ResourceHelper.getString("m4399_ope_verify_network_err_text"));
            }

            // Failure whose body is plain text rather than JSON ends the same way as the JSON-body
            // failure above.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.logVerbose("validateToken responseString: " + responseString);
                callback.onError(ResourceHelper.getString("m4399_ope_verify_network_err_text"));
            }
        });
    }

    /**
     * Cancels every request on this presenter's client, including a step already in flight;
     * passing true lets running requests be interrupted.
     */
    public void cancel() {
        httpClient.cancelAllRequests(true);
    }

    /**
     * Fetches a fresh challenge from the given URL. Both server rejections and network failures
     * here go to onMessage, not onError, which is kept for the verify steps.
     */
    public void loadCaptcha(String url) {
        httpClient.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.logVerbose(" response: " + response);

                if (response.optInt("code") == 100) {
                    JSONObject result = response.optJSONObject("result");
                    // The img field carries base64 image data; BitmapFactory returns null for
                    // bytes it cannot decode, and that null reaches onCaptcha unchanged.
                    byte[] buffer = Base64.decode(result.optString("img"), Base64.DEFAULT);
                    Bitmap captchaImage = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                    // Stored before onCaptcha fires, so a verifyClick started from that callback
                    // already uses the new id; each successful load replaces the previous one.
                    captchaId = result.optString("captchaId");
                    // The server's text field is inserted into the localized prompt template with
                    // String.format.
                    String captchaText = String.format(ResourceHelper.getString("m4399_ope_verify_click_captcha_text"), result.optString("text"));
                    callback.onCaptcha(captchaImage, captchaText);
                } else {
                    callback.onMessage(response.optString("message"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Logger.logVerbose(" errorResponse: " + errorResponse);
                callback.onMessage(ResourceHelper.getString("m4399_ope_verify_network_err_text"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.logVerbose(" responseString: " + responseString);
                callback.onMessage(ResourceHelper.getString("m4399_ope_verify_network_err_text"));
            }
        });
    }

    /**
     * Serializes the taps into the v parameter with fixed w and h fields. For example, points
     * (10,20) and (30,40) become {"w":544,"h":306,"c":[{"x":10,"y":20},{"x":30,"y":40}]}.
     */
    private String buildPointsJson(List<Pair<Integer, Integer>> points) {
        StringBuilder builder = new StringBuilder();
        builder.append("{\"w\":544,\"h\":306,\"c\":[");
        for (Pair<Integer, Integer> pair : points) {
            builder.append("{\"x\":").append(pair.first);
            builder.append(",\"y\":").append(pair.second);
            builder.append("},");
        }
        // Drops the comma that follows the last point object, which is the last comma in the
        // builder at this point: "...{"x":30,"y":40}," becomes "...{"x":30,"y":40}" before "]}"
        // closes the array.
        int idx = builder.lastIndexOf(",");
        builder.replace(idx, idx + 1, "");
        builder.append("]}");
        return builder.toString();
    }

    /**
     * Second step: submits the points against the captcha loaded last. Code 100 carries a token in
     * result that goes straight to validateToken, so onVerified fires only after both requests
     * succeed; any other code or a network failure ends in onError.
     */
    public void verifyClick(List<Pair<Integer, Integer>> points) {
        RequestParams params = new RequestParams();
        params.put("captchaId", captchaId);
        params.put("refer", "sdk");
        params.put("v", buildPointsJson(points));
        Logger.logVerbose(" params: " + params);
        httpClient.get(ApiConfig.CLICK_CHECK_URL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.logVerbose(" response: " + response);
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
                Logger.logVerbose(" errorResponse: " + errorResponse);
                callback.onError(ResourceHelper.getString("m4399_ope_verify_network_err_text"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.logVerbose(" responseString: " + responseString);
                callback.onError(ResourceHelper.getString("m4399_ope_verify_network_err_text"));
            }
        });
    }

    /**
     * onCaptcha and onMessage come from loadCaptcha, while onVerified and onError come from
     * verifyClick and validateToken.
     */
    public interface ClickCaptchaCallback {
        void onVerified();

        void onError(String message);

        void onCaptcha(Bitmap captchaBitmap, String captchaText);

        void onMessage(String message);
    }
}
