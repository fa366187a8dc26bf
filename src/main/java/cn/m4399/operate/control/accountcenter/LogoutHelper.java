/*
 * Logs the current user out both locally and on the server, and reports the result through the
 * global init listener. logout first runs clearLocalLogin; when there is no state, that method has
 * already reported code 10207 and nothing is sent. Otherwise the account center, coupons and
 * anti-indulgence control are torn down. The state read earlier is then posted with the device to
 * the logout URL, and the reply code, or -2 on failure, is reported unless silent is set.
 */
package cn.m4399.operate.control.accountcenter;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.device.ApiConfig;
import cn.m4399.operate.device.DeviceManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.StringUtils;

import app.async.http.client.PayHttpClient;
import org.apache.http.Header;
import org.json.JSONObject;

public class LogoutHelper {
    public static void logout(final boolean closeUCenter, final boolean silent) {
        DeviceManager dm = DeviceManager.getInstance();
        // Read before clearLocalLogin runs, so the request carries the state as it was before the
        // local teardown.
        final String state = dm.getUserInfo().getState();
        if (clearLocalLogin(closeUCenter)) {
            return;
        }

        AsyncHttpClient client = new PayHttpClient();
        final RequestParams params = new RequestParams();
        params.put("device", dm.getDeviceJson());
        params.put("state", state);
        Logger.logVerbose("logout, params: " + params);
        client.post(ApiConfig.oauthOutUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.logVerbose("onSuccess: [ statusCode=" + statusCode + ", response=" + response + "]");
                // A success callback without a JSON body reports nothing to the listener.
                if (response != null) {
                    notifyLogout(response.optInt("code"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errResponse) {
                super.onFailure(statusCode, headers, e, errResponse);
                Logger.logVerbose("onFailure: [ statusCode=" + statusCode + ", errorResponse=" + errResponse + "]");
                notifyLogout(-2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String
                    responseString, Throwable e) {
                super.onFailure(statusCode, headers, responseString, e);
                Logger.logVerbose("onFailure: [ statusCode=" + statusCode + ", responseString=" + responseString + "]");
                notifyLogout(-2);
            }

            private void notifyLogout(int code) {
                // silent suppresses only this server-result notification; the 10207 report in
                // clearLocalLogin fires regardless.
                if (!silent) {
                    OperateCenter.getInstance().getOnInitGloabListener().onUserAccountLogout(closeUCenter, code);
                }
            }
        });
    }

    /**
     * Returns true when there is no state to log out, after notifying with 10207; otherwise
     * returns false so logout goes on to the server call.
     */
    private static boolean clearLocalLogin(boolean closeUCenter) {
        DeviceManager dm = DeviceManager.getInstance();
        if (StringUtils.isEmpty(dm.getUserInfo().getState())) {
            Logger.logVerbose("logout, not logging: " + dm.getUserInfo());
            OperateCenter.getInstance().getOnInitGloabListener().onUserAccountLogout(closeUCenter, 10207);
            return true;
        }
        AccountCenterManager.resetState();
        AccountCenterManager.setShowing(false);
        DeviceManager.getInstance().getCouponManager().clear();
        DeviceManager.getInstance().getAntiIndulgeControl().destroy();
        return false;
    }
}
