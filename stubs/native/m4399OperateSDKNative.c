/* Stand-in for the SDK's native library libm4399OperateSDKNative.so, which is not to be had.
 * The start (channel/UdidReader) only loads it; no native method is declared in the Java code,
 * so the library is empty. */
