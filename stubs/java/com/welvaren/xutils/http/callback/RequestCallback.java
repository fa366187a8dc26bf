// Stand-in for com.welvaren.xutils.http.callback.RequestCallback, the request callback of the relocated HTTP
// library (xUtils-style) that the guest-account module was built against; the library itself is not to be had.
package com.welvaren.xutils.http.callback;

import com.welvaren.xutils.exception.HttpException;
import com.welvaren.xutils.http.ResponseInfo;

/**
 * Callback of one request, called on the main thread: {@link #onStart()} when it starts (the URL is
 * already known through {@link #getRequestUrl()}), progress, then exactly one of
 * {@link #onSuccess(ResponseInfo)} or {@link #onFailure(HttpException, String)}.
 */
public abstract class RequestCallback {
    private String requestUrl;

    /** Started. */
    public void onStart() {
    }

    /** Progress of the body. */
    public void onLoading(long total, long current, boolean isUploading) {
    }

    /** Answered with a 2xx status; the body is {@code result.result}. */
    public abstract void onSuccess(ResponseInfo result);

    /** Failed; {@code msg} is the HTTP status as text when the server answered, else the cause as text. */
    public abstract void onFailure(HttpException error, String msg);

    /** The full URL of the request, query string included. */
    public String getRequestUrl() {
        return requestUrl;
    }

    /** Set by the client before the request starts. */
    public void setRequestUrl(String url) {
        this.requestUrl = url;
    }
}
