package com.welvaren.tempaccount.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SignUtils {

	private static String algorithmPrefix = "A";
	private static String algorithmSuffix = "S";

	final private static char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F',};

	/**
	 * Base64编码
	 *
	 * @param bytes bytes
	 * @return char[]
	 */
	public static char[] encodeBase64(byte[] bytes) {
		char[] base64Alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".toCharArray();
		// index of the '=' padding character
		final int paddingIndex = base64Alphabet.length - 1;

		char[] newArray = new char[((bytes.length + 2) / 3) * 4];
		int blockOffset = 0;
		int newIndex = 0;

		// 3 bytes encode to 4 characters.
		while (blockOffset < bytes.length) {
			int block = 0;
			boolean three = false;
			boolean two = false;

			block = (bytes[blockOffset++] & 0xff) << 8;
			if (blockOffset < bytes.length) {
				block |= bytes[blockOffset] & 0xff;
				two = true;
			}
			block = block << 8;
			if (blockOffset + 1 < bytes.length) {
				block |= bytes[blockOffset + 1] & 0xff;
				three = true;
			}
			blockOffset += 2;

			newArray[newIndex + 3] = base64Alphabet[three ? (block & 0x3f) : paddingIndex];
			newArray[newIndex + 2] = base64Alphabet[two ? ((block >> 6) & 0x3f) : paddingIndex];
			newArray[newIndex + 1] = base64Alphabet[(block >> 12) & 0x3f];
			newArray[newIndex] = base64Alphabet[(block >> 18) & 0x3f];

			newIndex += 4;
		}

		return newArray;
	}

	/**
	 * 字符串MD5校验
	 *
	 * @param inStr 待检测字符串
	 * @return String
	 */
	@SuppressLint("DefaultLocale")
	public static String md5(String inStr) {
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
		md5.update(inStr.getBytes());
		byte[] byteArray = md5.digest();
		StringBuffer md5StrBuff = new StringBuffer("");
		for (int i = 0; i < byteArray.length; i++) {
			int bn = byteArray[i];
			if (bn < 0)
				bn = 256 + bn;

			if (bn < 16)
				md5StrBuff.append("0");

			md5StrBuff.append(Integer.toHexString(bn));
		}
		return md5StrBuff.toString();
	}


	@SuppressWarnings("deprecation")
	public static String encrypt(String info, String seedKey) {

		if (info == null || info.trim().length() == 0) {
			return info;
		}

		try {
			return CipherHelper.encrypt(seedKey, info);
		} catch (Exception e) {

			Log.w("", "e1: " + e.getMessage());

			try {

				String key = algorithmPrefix + "E" + algorithmSuffix;
				// The key is the seed's SHA-256, the same on every platform (a seeded SecureRandom is
				// not); a random IV goes before the GCM text, so decrypt reads it back
				byte[] enCodeFormat = MessageDigest.getInstance("SHA-256").digest(seedKey.getBytes("utf-8"));

				SecretKeySpec sKey = new SecretKeySpec(enCodeFormat, 0, 16, key);
				Cipher cipher = Cipher.getInstance(key + "/GCM/NoPadding");
				byte[] byteBytes = info.getBytes("utf-8");

				byte[] iv = new byte[12];
				new SecureRandom().nextBytes(iv);
				cipher.init(Cipher.ENCRYPT_MODE, sKey, new GCMParameterSpec(128, iv));
				byte[] bytes = cipher.doFinal(byteBytes);

				return SignUtils.toHexString(iv) + SignUtils.toHexString(bytes);

			} catch (Exception e2) {
				Log.w("", "e2: " + e2.getMessage());
			}
		}

		return null;
	}

	@SuppressWarnings("deprecation")
	public static String decrypt(String info, String seedKey) {

		if (info == null || info.trim().length() == 0) {
			return info;
		}

		try {
			return CipherHelper.decrypt(seedKey, info);
		} catch (Exception e) {
			Log.w("", "d1: " + e.getMessage());

			try {
				String key = algorithmPrefix + "E" + algorithmSuffix;
				byte[] bytes = SignUtils.fromHexString(info.getBytes());

				byte[] enCodeFormat = MessageDigest.getInstance("SHA-256").digest(seedKey.getBytes("utf-8"));
				SecretKeySpec sKey = new SecretKeySpec(enCodeFormat, 0, 16, key);
				Cipher cipher = Cipher.getInstance(key + "/GCM/NoPadding");
				cipher.init(Cipher.DECRYPT_MODE, sKey, new GCMParameterSpec(128, bytes, 0, 12));
				bytes = cipher.doFinal(bytes, 12, bytes.length - 12);
				return new String(bytes);

			} catch (Exception e2) {
				Log.w("", "d2: " + e2.getMessage());
			}

			return null;
		}
	}

	private static String toHexString(byte bytes[]) {

		StringBuilder sb = new StringBuilder();

		for (int i = 0; bytes != null && i < bytes.length; i++) {
			String s = Integer.toHexString(bytes[i] & 0xFF);
			if (s.length() == 1) {
				sb.append('0');
			}
			sb.append(s);
		}

		return sb.toString().toUpperCase();

	}

	/**
	 * 16 decode to byte[]
	 *
	 * @param inStr 16进制字符串
	 * @return byte[]
	 */

	private static byte[] fromHexString(byte inStr[]) {

		String s = null;
		int item = 0;
		if (inStr.length % 2 == 0) {
			byte[] bytes = new byte[inStr.length / 2];
			for (int i = 0; i < inStr.length; i += 2) {
				s = new String(inStr, i, 2);
				item = Integer.parseInt(s, 16) & 0xFF;
				bytes[i / 2] = (byte) item;
			}

			return bytes;

		} else {
			throw new IllegalArgumentException();
		}

	}

	public static String randomHexString(int len) {
		char[] hex = new char[len];
		Random random = new Random();
		int i;
		for (int c = 0; c < len; c++) {
			i = random.nextInt(16);
			if (i < 10) {
				i += 0x30;
			} else {
				i += 0x41 - 10;
			}
			hex[c] = (char) i;
		}
		return new String(hex);
	}

	/**
	 * 检测root状态
	 * @return String
	 */
	@SuppressLint("SdCardPath")
	public static String checkRootStatus() {
		try {
			String binPath = "/system/bin/su";
			String xBinPath = "/system/xbin/su";
			if (new File(binPath).exists() || new File(xBinPath).exists()) {
				return "1";
			}

			return "0";
		} catch (Exception e) {
		}

		return "0";
	}

	/**
	 * 返回运营商名称
	 *
	 * @param context 上下文
	 * @return String
	 */
	@SuppressLint("MissingPermission")
	public static String getCarrierName(Context context) {
		String providerName = "";
		try {
			/*
				<uses-permission android:name="android.permission.READ_PHONE_STATE" />
			 */
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			providerName = telephonyManager.getSimOperatorName();

			if (providerName != null && !"".equals(providerName)) {
				return providerName;
			}

			String imsi = telephonyManager.getSubscriberId();

			if (imsi == null) {
				return "";
			}

			if (imsi.startsWith("46000")) {
				providerName = "中国移动";
			} else if (imsi.startsWith("46002")) {
				providerName = "中国移动";
			} else if (imsi.startsWith("46001")) {
				providerName = "中国联通";
			} else if (imsi.startsWith("46003")) {
				providerName = "中国电信";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return providerName;
	}
}
