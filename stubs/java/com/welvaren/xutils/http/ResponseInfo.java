// Stand-in for com.welvaren.xutils.http.ResponseInfo, the response of the relocated HTTP library
// (xUtils-style) that the guest-account module was built against; the library itself is not to be had.
package com.welvaren.xutils.http;

/** A successful answer; field {@code result} holds the body as text. */
public class ResponseInfo {
    public final Object result;

    public ResponseInfo(Object result) {
        this.result = result;
    }
}
