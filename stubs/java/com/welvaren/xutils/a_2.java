// Stand-in for com.welvaren.xutils.a_2, the HTTP client of the relocated, name-obfuscated HTTP library
// (xUtils-style) that the guest-account module was built against; the library itself is not to be had.
// The real work is handed to android-async-http 1.4.8.
package com.welvaren.xutils;

import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.welvaren.xutils.b.b_2;
import com.welvaren.xutils.c.g;
import com.welvaren.xutils.c.i;

import org.apache.http.Header;

import java.io.UnsupportedEncodingException;

/**
 * Sends requests asynchronously; the callback runs on the main thread. There is no response cache,
 * and no retry.
 */
public class a_2 {
    private final AsyncHttpClient client = new AsyncHttpClient();

    public a_2() {
        client.setMaxRetriesAndTimeout(0, 0);
    }

    /** Cache expiry of the request in ms; without a cache there is nothing to expire. */
    public void a(long expiry) {
    }

    /** Connect and read timeout in ms. */
    public void a(int timeout) {
        client.setTimeout(timeout);
    }

    /**
     * Sends the request. The callback learns the full URL before it starts, then gets either the
     * body of a 2xx answer or the failure (with the HTTP status as text when the server answered
     * otherwise, else the cause as text).
     */
    public void a(com.welvaren.xutils.c.b.d method, String url, g params, final com.welvaren.xutils.c.a.d callback) {
        String fullUrl = AsyncHttpClient.getUrlWithQueryString(true, url, params == null ? null : params.b());
        callback.b(fullUrl);
        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler(Looper.getMainLooper()) {
            @Override
            public void onStart() {
                callback.a();
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                callback.a(totalSize, bytesWritten, false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                callback.a(new i(text(body)));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable cause) {
                String msg = statusCode > 0 ? String.valueOf(statusCode) : String.valueOf(cause);
                callback.a(new b_2(msg, cause), msg);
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
        // d has GET only.
        client.get(fullUrl, handler);
    }
}
