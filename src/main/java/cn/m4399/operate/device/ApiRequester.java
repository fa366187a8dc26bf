/*
 * Wraps a JSON POST so the page code gets exactly one AsyncResult per request. post sends the
 * request through a new PayHttpClient tied to the activity and maps every outcome, whether a reply
 * body, an empty body or a transport failure, onto a code and message for the callback.
 */
package cn.m4399.operate.device;

import android.app.Activity;

import app.async.AsyncResult;
import app.async.http.client.PayHttpClient;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

import java.net.SocketTimeoutException;

/**
 * A POST for the user centre's pages. The callback gets code 0 with the answer's result, 5 on a
 * timeout, 2 on any other network failure, or the server's code and message.
 */
public class ApiRequester {
    public interface ResultCallback {
        void onResult(AsyncResult result);
    }

    private Activity activity;
    private ResultCallback callback;

    public ApiRequester(Activity activity, ResultCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public RequestParams buildDeviceParams() {
        RequestParams params = new RequestParams();
        params.put("device", DeviceManager.getInstance().getDeviceJson());
        return params;
    }

    public RequestParams buildBaseParams() {
        // Adds the user's state to the device field; this needs a UserInfo in DeviceManager, or
        // getState throws.
        RequestParams params = buildDeviceParams();
        params.put("state", DeviceManager.getInstance().getUserInfo().getState());
        return params;
    }

    public void post(String url, RequestParams params) {
        new PayHttpClient().post(activity, url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // HTTP success alone is not enough; the body's code must be 200.
                if (response != null && response.optInt("code") == 200) {
                    callback.onResult(new AsyncResult(0, response.optJSONObject("result"), ""));
                } else {
                    // E.g. {"code":401,"message":"x"} gives AsyncResult(401, false, "x"); a null
                    // body gives code 2 with an empty message, and a body without "code" gives
                    // code 0.
                    callback.onResult(new AsyncResult(response == null ? 2 : response.optInt("code"),
                            false, response == null ? "" : response.optString("message")));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                onFailed(e);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
                onFailed(e);
            }
        });
    }

    private void onFailed(Throwable e) {
        // Both the socket read timeout and the Apache connect timeout count as a timeout.
        boolean timeout = e instanceof SocketTimeoutException
                || e instanceof org.apache.http.conn.ConnectTimeoutException;
        // A null throwable gives an empty message rather than throwing.
        callback.onResult(new AsyncResult(timeout ? 5 : 2, false, e == null ? "" : e.getMessage()));
    }
}
