// Stand-in for com.welvaren.xutils.HttpUtils, the HTTP client of the relocated HTTP library
// (xUtils-style) that the guest-account module was built against; the library itself is not to be had.
// The real work is handed to android-async-http 1.4.8.
package com.welvaren.xutils;

import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.welvaren.xutils.exception.HttpException;
import com.welvaren.xutils.http.HttpMethod;
import com.welvaren.xutils.http.RequestParams;
import com.welvaren.xutils.http.ResponseInfo;
import com.welvaren.xutils.http.callback.RequestCallback;

import org.apache.http.Header;

import java.io.UnsupportedEncodingException;

/**
 * Sends requests asynchronously; the callback runs on the main thread. There is no response cache,
 * and no retry.
 */
public class HttpUtils {
    private final AsyncHttpClient client = new AsyncHttpClient();

    public HttpUtils() {
        client.setMaxRetriesAndTimeout(0, 0);
    }

    /** Cache expiry of the request in ms; without a cache there is nothing to expire. */
    public void setCacheExpiry(long expiry) {
    }

    /** Connect and read timeout in ms. */
    public void setTimeout(int timeout) {
        client.setTimeout(timeout);
    }

    /**
     * Sends the request. The callback learns the full URL before it starts, then gets either the
     * body of a 2xx answer or the failure (with the HTTP status as text when the server answered
     * otherwise, else the cause as text).
     */
    public void send(HttpMethod method, String url, RequestParams params, final RequestCallback callback) {
        String fullUrl = AsyncHttpClient.getUrlWithQueryString(true, url, params == null ? null : params.getAsyncHttpParams());
        callback.setRequestUrl(fullUrl);
        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler(Looper.getMainLooper()) {
            @Override
            public void onStart() {
                callback.onStart();
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                callback.onLoading(totalSize, bytesWritten, false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                callback.onSuccess(new ResponseInfo(text(body)));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable cause) {
                String msg = statusCode > 0 ? String.valueOf(statusCode) : String.valueOf(cause);
                callback.onFailure(new HttpException(msg, cause), msg);
            }

            private String text(byte[] body) {
                if (body == null) {
                    return "";
                }
                try {
                    return new String(body, getCharset());
                } catch (UnsupportedEncodingException e) {
                    return new String(body);
                }
            }
        };
        // HttpMethod has GET only.
        client.get(fullUrl, handler);
    }
}
