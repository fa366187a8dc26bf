// Stand-in for com.welvaren.xutils.c.b.d, the HTTP method of the relocated, name-obfuscated HTTP library
// (xUtils-style) that the guest-account module was built against; the library itself is not to be had.
package com.welvaren.xutils.c.b;

/** HTTP method of a request. The module only sends GET. */
public enum d {
    GET
}
