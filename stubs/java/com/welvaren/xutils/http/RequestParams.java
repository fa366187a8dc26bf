// Stand-in for com.welvaren.xutils.http.RequestParams, the request parameters of the relocated HTTP library
// (xUtils-style) that the guest-account module was built against; the library itself is not to be had.
package com.welvaren.xutils.http;

/**
 * Query-string parameters, kept in android-async-http's RequestParams. As in the library it stands in
 * for, values are URL-encoded once more when the query string is built.
 */
public class RequestParams {
    private final com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();

    /** Adds a query-string parameter; a null value is left out. */
    public void addQueryParameter(String name, String value) {
        params.put(name, value);
    }

    /** The parameters, for the client {@code HttpUtils}. */
    public com.loopj.android.http.RequestParams getAsyncHttpParams() {
        return params;
    }
}
