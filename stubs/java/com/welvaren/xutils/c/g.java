// Stand-in for com.welvaren.xutils.c.g, the request parameters of the relocated, name-obfuscated HTTP library
// (xUtils-style) that the guest-account module was built against; the library itself is not to be had.
package com.welvaren.xutils.c;

import com.loopj.android.http.RequestParams;

/**
 * Query-string parameters, kept in android-async-http's RequestParams. As in the library it stands in
 * for, values are URL-encoded once more when the query string is built.
 */
public class g {
    private final RequestParams params = new RequestParams();

    /** Adds a query-string parameter; a null value is left out. */
    public void a(String name, String value) {
        params.put(name, value);
    }

    /** The parameters, for the client {@code a_2}. */
    public RequestParams b() {
        return params;
    }
}
