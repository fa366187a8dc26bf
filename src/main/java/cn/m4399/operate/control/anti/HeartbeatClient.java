/*
 * Sends one anti-addiction heartbeat as a GET request and routes every reply to one of the
 * callback's two methods. The builder carries the URL, parameters and callback, and
 * HeartbeatManager reuses one builder for every send.
 */
package cn.m4399.operate.control.anti;

import android.text.TextUtils;

import app.async.http.client.PayHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * The heartbeat is used to report user's play time and fetch the popup data from server.
 */
class HeartbeatClient {

    private final PayHttpClient client = new PayHttpClient();

    void sendHeartbeat(final HeartbeatRequestBuilder rb) {
        // A builder without a URL or callback sends nothing and never calls back.
        if (TextUtils.isEmpty(rb.url) || rb.callback == null) {
            return;
        }

        client.get(rb.url, rb.params, new JsonHttpResponseHandler() {
            @Override public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                AntiLogger.log("heartbeart request %s", response);

                final ResultCode code = ResultCode.fromCode(response.optInt("code"));
                final String message = response.optString("message");
                JSONObject result = response.optJSONObject("result");
                // A body without a result object goes to onError with the mapped code and the
                // server's message, whatever that code is.
                if (result == null) {
                    rb.callback.onError(code, message);
                } else {
                    rb.callback.onResult(code, result);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                // A JSON error body becomes JSON_ERR with the exception's text; a non-JSON body
                // becomes NETWORK_ERR with the raw body as message.
                rb.callback.onError(ResultCode.JSON_ERR, throwable.getMessage());
                AntiLogger.log("heartbeart request %s", errorResponse);
            }

            @Override public void onFailure(int statusCode, Header[] headers, String body,
                                            Throwable throwable) {
                AntiLogger.log("heartbeart request %s", body);

                rb.callback.onError(ResultCode.NETWORK_ERR, body);
            }
        });
    }

    /**
     * Poster callback
     */

    interface HeartbeatCallback {
        void onResult(ResultCode code, JSONObject result);

        void onError(ResultCode code, String message);
    }

    /**
     * poster param builder
     */

    static class HeartbeatRequestBuilder {
        private String url;
        /**
         * The params object lives as long as the builder, so a repeated put replaces that key's
         * value, and a key set once, like ptid, goes out on every request.
         */
        private RequestParams params = new RequestParams();
        private HeartbeatCallback callback;

        HeartbeatRequestBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        HeartbeatRequestBuilder putLongParam(String key, long value) {
            params.put(key, value);
            return this;
        }

        HeartbeatRequestBuilder putStringParam(String key, String value) {
            params.put(key, value);
            return this;
        }

        HeartbeatRequestBuilder setCallback(HeartbeatCallback callback) {
            this.callback = callback;
            return this;
        }
    }
}
