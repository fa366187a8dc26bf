// Stand-in for com.welvaren.xutils.ErrorCodeUtils, error-code helpers shipped with the relocated HTTP
// library that the guest-account module was built against; the library itself is not to be had.
package com.welvaren.xutils;

import android.content.Context;

/** Error codes found in answer texts and failure messages, and their user-facing text. */
public class ErrorCodeUtils {

    /** The code the text consists of (a bare integer, as StringUtils.isErrorCode accepts), else 0. */
    public static int parseErrorCode(String text) {
        return StringUtils.isErrorCode(text) ? Integer.parseInt(text.trim()) : 0;
    }

    /** User-facing text for a code: HTTP statuses by class, other codes as they are. */
    public static String getErrorMessage(Context context, int code) {
        if (code >= 500 && code < 600) {
            return "服务器繁忙，请稍后再试（" + code + "）";
        }
        if (code >= 400 && code < 500) {
            return "请求出错（" + code + "）";
        }
        return "请求失败，错误码：" + code;
    }
}
