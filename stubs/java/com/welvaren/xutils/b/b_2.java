// Stand-in for com.welvaren.xutils.b.b_2, the HTTP exception of the relocated, name-obfuscated HTTP library
// (xUtils-style) that the guest-account module was built against; the library itself is not to be had.
package com.welvaren.xutils.b;

/** A failed request, with its cause. */
public class b_2 extends Exception {

    public b_2(String message, Throwable cause) {
        super(message, cause);
    }
}
