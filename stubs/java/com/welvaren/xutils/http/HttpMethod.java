// Stand-in for com.welvaren.xutils.http.HttpMethod, the HTTP method of the relocated HTTP library
// (xUtils-style) that the guest-account module was built against; the library itself is not to be had.
package com.welvaren.xutils.http;

/** HTTP method of a request. The module only sends GET. */
public enum HttpMethod {
    GET
}
