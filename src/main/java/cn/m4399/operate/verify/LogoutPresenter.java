/*
 * Ends the current user's session on the server after clearing local account-center and coupon
 * state, and reports the outcome through LogoutCallback. When no state value is stored, it reports
 * success at once and sends no request. cancel drops the pending request on the presenter's own
 * client.
 */
package cn.m4399.operate.verify;

import cn.m4399.operate.control.accountcenter.AccountCenterManager;
import cn.m4399.operate.device.ApiConfig;
import cn.m4399.operate.device.DeviceManager;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceHelper;
import cn.m4399.recharge.utils.common.StringUtils;

import app.async.http.client.PayHttpClient;

import org.apache.http.Header;
import org.json.JSONObject;

public class LogoutPresenter implements VerifyPresenter {
    private LogoutCallback callback;
    private PayHttpClient httpClient;

    public LogoutPresenter(LogoutCallback callback) {
        this.httpClient = new PayHttpClient();
        this.callback = callback;
    }

    public void cancel() {
        httpClient.cancelAllRequests(true);
    }

    public void logout() {
        final DeviceManager manager = DeviceManager.getInstance();
        final String state = manager.getUserInfo().getState();

        // Empty state short-circuits the method: onLogoutSuccess fires synchronously, before any
        // local reset or network call.
        if (StringUtils.isEmpty(state)) {
            callback.onLogoutSuccess();
            return;
        }

        // The local reset runs before the request is sent, so it happens whatever the server
        // answers. A failed logout still leaves the account-center and coupon state cleared.
        AccountCenterManager.resetState();
        AccountCenterManager.setShowing(false);
        DeviceManager.getInstance().getCouponManager().clear();

        RequestParams params = new RequestParams();
        params.put("device", manager.getDeviceJson());
        params.put("state", state);
        Logger.logVerbose("logout, params: " + params);
        // Any successful HTTP response counts as a completed logout. The code field in the body is
        // not checked, unlike in the verify presenters.
        httpClient.post(ApiConfig.OAUTH_OUT_URL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.logVerbose("onSuccess: [ statusCode=" + statusCode + ", response=" + response + "]");
                callback.onLogoutSuccess();
            }

            // A plain-text failure reports a fixed literal message, while a JSON-body failure
            // below reports the localized network-error string.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.logVerbose("onFailure: [ statusCode=" + statusCode + ", responseString=" + responseString + "]");
                callback.onLogoutError("注销失败");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                callback.onLogoutError(ResourceHelper.getString("m4399_ope_verify_network_err_text"));
            }
        });
    }

    public interface LogoutCallback {
        void onLogoutSuccess();

        void onLogoutError(String message);
    }
}
