// Stand-in for com.welvaren.xutils.exception.HttpException, the HTTP exception of the relocated HTTP library
// (xUtils-style) that the guest-account module was built against; the library itself is not to be had.
package com.welvaren.xutils.exception;

/** A failed request, with its cause. */
public class HttpException extends Exception {

    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }
}
