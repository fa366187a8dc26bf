// Stand-in for com.welvaren.xutils.c.i, the response of the relocated, name-obfuscated HTTP library
// (xUtils-style) that the guest-account module was built against; the library itself is not to be had.
package com.welvaren.xutils.c;

/** A successful answer; field {@code a} holds the body as text. */
public class i {
    public final Object a;

    public i(Object result) {
        this.a = result;
    }
}
