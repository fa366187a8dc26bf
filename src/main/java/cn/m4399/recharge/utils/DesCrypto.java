/*
 * Turns strings into uppercase hex DES ciphertext and back, using CBC mode with PKCS5 padding and
 * a key and IV that never change. Because nothing varies between calls, equal inputs always give
 * equal hex, which lets callers encrypt a lookup key and find it again later. Both directions
 * print any failure and hand back their input unchanged.
 */
package cn.m4399.recharge.utils;

import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DesCrypto {

	/**
	 * DESKeySpec uses only the first 8 bytes of this string in the platform default encoding.
	 */
	private static final String DESKEY = "DES_KEY_PLACEHOLDER";
	/**
	 * DES in CBC mode needs an 8-byte IV, and these 8 characters supply it.
	 */
	private static final String IV = "12345678";

	public static String encrypt(String plaintext) {
		if (plaintext == null) {
			return null;
		}
		try {
			DESKeySpec keySpec = new DESKeySpec(DESKEY.getBytes());
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey key = keyFactory.generateSecret(keySpec);
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			IvParameterSpec iv = new IvParameterSpec(IV.getBytes());
			cipher.init(Cipher.ENCRYPT_MODE, key, iv);
			return toHexString(cipher.doFinal(plaintext.getBytes()));
		} catch (Exception e) {
			e.printStackTrace();
			return plaintext;
		}
	}

	public static String decrypt(String digest) {
		if (digest == null) {
			return null;
		}
		try {
			DESKeySpec keySpec = new DESKeySpec(DESKEY.getBytes());
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey key = keyFactory.generateSecret(keySpec);
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			IvParameterSpec iv = new IvParameterSpec(IV.getBytes());
			cipher.init(Cipher.DECRYPT_MODE, key, iv);
			// Odd-length or non-hex input makes fromHexString or parseInt throw, so decrypt
			// returns the input as is.
			return new String(cipher.doFinal(fromHexString(digest.getBytes())));
		} catch (Exception e) {
			e.printStackTrace();
			return digest;
		}
	}

	private static String toHexString(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder();
		for (int i = 0; src != null && i < src.length; i++) {
			// Masking with 0xFF turns byte -1 into 255 ("ff") instead of a sign-extended value,
			// and a single digit such as "a" gets a leading 0.
			String v = Integer.toHexString(src[i] & 0xFF);
			if (v.length() == 1) {
				stringBuilder.append(0);
			}
			stringBuilder.append(v);
		}

		return stringBuilder.toString().toUpperCase(Locale.US);
	}

	private static byte[] fromHexString(byte[] src) {
		if (src.length % 2 == 0) {
			byte[] digest = new byte[src.length / 2];
			for (int n = 0; n < src.length; n += 2) {
				// Each pair of hex characters is parsed and narrowed to a byte: "7F" gives 127,
				// and "FF" gives 255, stored as -1.
				String item = new String(src, n, 2);
				digest[n / 2] = (byte) Integer.parseInt(item, 16);
			}
			return digest;
		} else {
			throw new IllegalArgumentException();
		}
	}
}
