// Stand-in for com.welvaren.xutils.c.a.d, the request callback of the relocated, name-obfuscated HTTP library
// (xUtils-style) that the guest-account module was built against; the library itself is not to be had.
package com.welvaren.xutils.c.a;

import com.welvaren.xutils.b.b_2;
import com.welvaren.xutils.c.i;

/**
 * Callback of one request, called on the main thread: {@link #a()} when it starts (the URL is
 * already known through {@link #c()}), progress, then exactly one of {@link #a(i)} or
 * {@link #a(b_2, String)}.
 */
public abstract class d {
    private String requestUrl;

    /** Started. */
    public void a() {
    }

    /** Progress of the body. */
    public void a(long total, long current, boolean isUploading) {
    }

    /** Answered with a 2xx status; the body is {@code result.a}. */
    public abstract void a(i result);

    /** Failed; {@code msg} is the HTTP status as text when the server answered, else the cause as text. */
    public abstract void a(b_2 error, String msg);

    /** The full URL of the request, query string included. */
    public String c() {
        return requestUrl;
    }

    /** Set by the client before the request starts. */
    public void b(String url) {
        this.requestUrl = url;
    }
}
