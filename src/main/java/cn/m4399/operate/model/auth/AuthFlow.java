package cn.m4399.operate.model.auth;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.device.ApiConfig;
import cn.m4399.operate.device.DeviceManager;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.Logger;

import app.async.http.client.PayHttpClient;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Fetches the texts of the real-name dialog, then hands them to the caller, which opens the
 * dialog. When they cannot be had, the listener (if any) hears onCancel and nothing opens.
 */
public class AuthFlow {

    public interface AuthInfoCallback {
        void onAuthInfoLoaded(AuthInfo info);
    }

    public interface Callback {
        void onResult(AuthInfo info);
    }

    public static void fetchAuthInfo(final OperateCenter.NameAuthSuccessListener listener,
                                     final AuthInfoCallback callback) {
        RequestParams params = new RequestParams();
        params.put("device", DeviceManager.getInstance().getDeviceJson());
        params.put("state", DeviceManager.getInstance().getUserInfo().getState());
        new PayHttpClient().post(ApiConfig.authInfoUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Logger.logVerbose("fetchAuthInfo, onSuccess: " + response);
                JSONObject result = response == null ? null : response.optJSONObject("result");
                if (response != null && response.optInt("code") == 200 && result != null) {
                    callback.onAuthInfoLoaded(new AuthInfo(result));
                } else {
                    onFetchFailed(listener);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                Logger.logVerbose("fetchAuthInfo, onFailure: " + statusCode);
                onFetchFailed(listener);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
                Logger.logVerbose("fetchAuthInfo, onFailure: " + statusCode + ", " + responseString);
                onFetchFailed(listener);
            }
        });
    }

    public static void fetch(OperateCenter.NameAuthSuccessListener listener, final Callback callback) {
        fetchAuthInfo(listener, new AuthInfoCallback() {
            @Override
            public void onAuthInfoLoaded(AuthInfo info) {
                callback.onResult(info);
            }
        });
    }

    private static void onFetchFailed(OperateCenter.NameAuthSuccessListener listener) {
        if (listener != null) {
            listener.onCancel();
        }
    }
}
