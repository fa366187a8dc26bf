/*
 * Turns text into a string that fits in a URL or form value. Null input and an encoding failure
 * both give "", so a caller cannot tell them apart from empty input.
 */
package cn.m4399.recharge.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * Encodes a request value for the wire: the UTF-8 bytes in Base64 (URL-safe alphabet, no padding,
 * no line breaks). Used for the slide captcha answer {"x":N}, sent as "v".
 */
public class StringEncoder {
	public static String encode(String text) {
		if (text == null) {
			return "";
		}
		try {
			// Without padding, 7 UTF-8 bytes become 10 characters instead of 12. The URL-safe
			// alphabet avoids '+' and '/', so the value needs no further escaping.
			return Base64.encodeToString(text.getBytes("UTF-8"),
					Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}
}
