/*
 * Sends a game activation code to the server and reports the outcome through a single callback. An
 * empty code is rejected at once. Otherwise the device data, the code and the user's state (when
 * present) are posted asynchronously. On a response with code 200 the session user is marked as
 * activated. Every other outcome, including both transport-failure overloads, calls back with
 * false and a message.
 */
package cn.m4399.operate.control.accountcenter;

import android.text.TextUtils;

import cn.m4399.operate.device.ApiConfig;
import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.model.UserInfo;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceHelper;

import app.async.http.client.PayHttpClient;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 联网请求游戏激活码的使用
 */
public class GameActivator {

    public interface ActivateCallback {
        void onResult(boolean success, String message);
    }

    public void activate(String code, final ActivateCallback callback) {
        // Null or empty codes call back synchronously and never reach the network.
        if (TextUtils.isEmpty(code)) {
            callback.onResult(false, ResourceHelper.getString("m4399_ope_activation_no_null"));
            return;
        }

        AsyncHttpClient client = new PayHttpClient();
        RequestParams params = new RequestParams();
        params.put("device", DeviceManager.getInstance().getDeviceJson());
        params.put("action_code", code);
        UserInfo user = DeviceManager.getInstance().getUserInfo();
        // State is sent only when the session user has one, so a user without state activates with
        // device and code alone.
        if (!TextUtils.isEmpty(user.getState())) {
            params.put("state", user.getState());
        }

        Logger.logVerbose("activateGame request");
        client.post(ApiConfig.ACTIVATION_USE_URL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject result) {
                super.onSuccess(statusCode, headers, result);
                // Only a JSON body whose "code" is 200 counts; for example
                // {"code":403,"message":"used"} calls back false with "used".
                if (result != null && result.optInt("code") == 200) {
                    DeviceManager.getInstance().getUserInfo()
                            .setActivated(true);
                    callback.onResult(true, ResourceHelper.getString("m4399_ope_activation_activate_success"));
                } else {
                    // With a body, the server's "message" is used as is (optString gives "" when
                    // it is absent); only a null body falls back to the local failure text.
                    String msg = null != result ? result.optString("message")
                            : ResourceHelper.getString("m4399_ope_activation_activate_failure");
                    callback.onResult(false, msg);
                }
            }

            // The two onFailure overloads cover a JSON error body and a non-JSON one; both report
            // the same local failure text.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                callback.onResult(false, ResourceHelper.getString("m4399_ope_activation_activate_failure"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                callback.onResult(false, ResourceHelper.getString("m4399_ope_activation_activate_failure"));
            }
        });
    }
}
