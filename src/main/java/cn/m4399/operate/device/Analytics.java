/*
 * Sends one event to ApiConfig.analyticsUrl through a new client on every call, without waiting
 * and with nothing returned to the caller.
 */
package cn.m4399.operate.device;

import app.async.http.client.PayHttpClient;
import cn.m4399.recharge.utils.common.Logger;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Sends an event (a name and its data) to the statistics endpoint; the outcome is only logged.
 */
public class Analytics {
    public static void report(String event, JSONObject data) {
        RequestParams params = new RequestParams();
        params.put("event", event);
        // String.valueOf sends a null data as the text "null".
        params.put("data", String.valueOf(data));
        // Carries the same device JSON that every other request sends.
        params.put("device", DeviceManager.getInstance().getDeviceJson());
        new PayHttpClient().post(ApiConfig.analyticsUrl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Only the status code is logged; the body is ignored either way.
                Logger.logVerbose("Analytics.report, onSuccess: " + statusCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Logger.logVerbose("Analytics.report, onFailure: " + statusCode);
            }
        });
    }
}
