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
 * Reports an event of the real-name dialog and gets the tip the server attaches to it. With a
 * tip the callback shows it; without one the listener (if any) hears onCancel.
 */
public class AuthStats {

    public interface ResultCallback {
        void onTip(TipInfo tip);
    }

    public static void report(String event, final OperateCenter.NameAuthSuccessListener listener,
                              final ResultCallback callback) {
        RequestParams params = new RequestParams();
        params.put("event", event);
        params.put("device", DeviceManager.getInstance().getDeviceJson());
        params.put("state", DeviceManager.getInstance().getUserInfo().getState());
        new PayHttpClient().post(ApiConfig.authStatsUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Logger.logVerbose("AuthStats.report, onSuccess: " + response);
                JSONObject result = response == null ? null : response.optJSONObject("result");
                JSONObject tip = result == null ? null : result.optJSONObject("tip");
                if (response != null && response.optInt("code") == 200 && tip != null) {
                    callback.onTip(new TipInfo(tip));
                } else {
                    onNoTip(listener);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                Logger.logVerbose("AuthStats.report, onFailure: " + statusCode);
                onNoTip(listener);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
                Logger.logVerbose("AuthStats.report, onFailure: " + statusCode + ", " + responseString);
                onNoTip(listener);
            }
        });
    }

    private static void onNoTip(OperateCenter.NameAuthSuccessListener listener) {
        if (listener != null) {
            listener.onCancel();
        }
    }
}
