/*
 * Encrypts and decrypts short UTF-8 texts with AES, carrying the ciphertext as an uppercase hex
 * string; both directions derive the key through keyOf, so the two sides only need the same key
 * text.
 */
package com.welvaren.tempaccount.device;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 (ECB, PKCS5 padding) of short texts, keyed by a text, in the hex form SignUtils uses.
 * The key is the MD5 of the key text, so the same text gives the same key on every platform.
 * Every failure (wrong key, damaged data) throws, so that SignUtils can try its other form.
 */
class CipherHelper {

	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	private CipherHelper() {
	}

	static String encrypt(String key, String plain) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, keyOf(key));
		byte[] bytes = cipher.doFinal(plain.getBytes("utf-8"));
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Masking with 0xFF stops a negative byte from sign-extending, so byte -1 becomes "FF"
			// and every byte gives exactly two digits.
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}

	static String decrypt(String key, String hex) throws Exception {
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("odd hex length");
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// A pair that is not hex throws NumberFormatException, which leaves the method like
			// any other failure.
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, keyOf(key));
		return new String(cipher.doFinal(bytes), "utf-8");
	}

	private static SecretKeySpec keyOf(String key) throws Exception {
		// MD5 always yields 16 bytes, so the key is AES-128 whatever the length of the key text.
		byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("utf-8"));
		return new SecretKeySpec(digest, "AES");
	}
}
