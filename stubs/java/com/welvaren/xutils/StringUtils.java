// Stand-in for com.welvaren.xutils.StringUtils, string checks shipped with the relocated HTTP library
// that the guest-account module was built against; the library itself is not to be had.
package com.welvaren.xutils;

/** Checks on answer texts. */
public class StringUtils {

    /** True for null or empty text. */
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /** True for text with content: not null, not blank and not the literal "null". */
    public static boolean hasContent(String text) {
        return text != null && text.trim().length() > 0 && !text.trim().equalsIgnoreCase("null");
    }

    /** True when the text is a bare error code (an integer) rather than a JSON answer. */
    public static boolean isErrorCode(String text) {
        return text != null && text.trim().matches("-?\\d{1,9}");
    }
}
