/*
 * Stores one string per file in a length-prefixed format. writeString writes an 8-byte
 * little-endian length followed by UTF-8 bytes, and readString reverses it, so readFile only
 * understands files written by writeFile. writeFile creates and truncates the file, while readFile
 * returns null for a missing file or any read error.
 */
package cn.m4399.recharge.utils.common;

import android.os.Build;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This is only provide a simple logic io write/read or permission set method.
 */
public class FileUtils {

	/**
	 * Above API level 9 the file becomes readable and executable by everyone and mode is ignored.
	 * Older levels run chmod with mode instead.
	 */
	public static void setFilePermission(File file, String mode) {
		if (Build.VERSION.SDK_INT > 9) {
			file.setReadable(true, false);
			file.setExecutable(true, false);
		} else {
			try {
				Runtime.getRuntime().exec("chmod " + mode + " " + file);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static boolean writeFile(File file, String content) {
		if (!file.exists()) {
			try {
				// A false return ends the write with false. An IOException is only printed, and
				// opening the stream below then decides the result.
				if (!file.createNewFile()) {
					return false;
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		boolean result = true;
		FileOutputStream output = null;
		try {
			output = new FileOutputStream(file);
			writeString(output, content);
		} catch (FileNotFoundException e) {
			result = false;
			Logger.logError("File not found: " + file.getPath());
			e.printStackTrace();
		} catch (IOException e) {
			result = false;
			Logger.logError("IO excption when write file: " + file.getPath());
			e.printStackTrace();
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					// A failing close also makes the whole write report false.
					result = false;
					e.printStackTrace();
				}
			}
		}

		return result;
	}

	public static String readFile(File file) {
		if (file == null || !file.exists()) {
			return null;
		}

		String value = null;
		FileInputStream input = null;
		try {
			input = new FileInputStream(file);
			value = readString(input);
		} catch (FileNotFoundException e) {
			Logger.logError("File not found: " + file.getPath());
		} catch (IOException e) {
			Logger.logError("IO excption when read file: " + file.getPath());
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return value;
	}

	// Writes the UTF-8 bytes prefixed by their length as a little-endian long
	public static void writeString(OutputStream stream, String s) throws IOException {
		byte[] bytes = s.getBytes("UTF-8");
		writeLong(stream, bytes.length);
		stream.write(bytes, 0, bytes.length);
	}

	public static String readString(InputStream stream) throws IOException {
		int n = (int) readLong(stream);
		// An empty string was stored with length 0, so it reads back as null, not "".
		if (n == 0)
			return null;
		byte[] bytes = readBytes(stream, n);
		return new String(bytes, "UTF-8");
	}

	private static void writeLong(OutputStream stream, long v) throws IOException {
		// Low byte first: length 300 (0x12C) is written as 2C 01 followed by six 00 bytes.
		stream.write((byte) (v >>> 0));
		stream.write((byte) (v >>> 8));
		stream.write((byte) (v >>> 16));
		stream.write((byte) (v >>> 24));
		stream.write((byte) (v >>> 32));
		stream.write((byte) (v >>> 40));
		stream.write((byte) (v >>> 48));
		stream.write((byte) (v >>> 56));
	}

	private static long readLong(InputStream stream) throws IOException {
		long result = 0;
		// Masking with 0xFFL keeps each byte unsigned before shifting, so 2C 01 rebuilds 300.
		result |= (readByte(stream) & 0xFFl) << 0;
		result |= (readByte(stream) & 0xFFl) << 8;
		result |= (readByte(stream) & 0xFFl) << 16;
		result |= (readByte(stream) & 0xFFl) << 24;
		result |= (readByte(stream) & 0xFFl) << 32;
		result |= (readByte(stream) & 0xFFl) << 40;
		result |= (readByte(stream) & 0xFFl) << 48;
		result |= (readByte(stream) & 0xFFl) << 56;
		return result;
	}

	private static byte[] readBytes(InputStream stream, int n) throws IOException {
		byte[] buffer = new byte[n];
		int p = 0;
		// read may return fewer bytes than asked for, so this loops until n bytes arrive or the
		// stream ends. A short total throws.
		while (p < n) {
			int i = stream.read(buffer, p, n - p);
			if (i == -1)
				break;
			p += i;
		}
		if (p != n) {
			throw new IOException("Expected " + n + " bytes, read " + p + " bytes");
		}
		return buffer;
	}

	private static int readByte(InputStream stream) throws IOException {
		int i = stream.read();
		if (i != -1)
			return i;
		// A truncated length prefix throws EOFException, which readFile logs before returning
		// null.
		throw new EOFException();
	}
}
