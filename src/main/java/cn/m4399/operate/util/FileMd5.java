/*
 * Computes a file's MD5 as lowercase hex. It streams the file through a DigestInputStream, which
 * updates the digest as bytes are read, and toHex then finishes and formats the digest. A null,
 * missing or non-regular file, or any read error, yields null.
 */
package cn.m4399.operate.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 计算文件的md5值
 */
public class FileMd5 {

    public static String computeMd5(File file) {
        MessageDigest digest = null;
        if ((file != null) && file.exists() && file.isFile()) {
            DigestInputStream inputStream = null;
            try {
                digest = MessageDigest.getInstance("MD5");
                inputStream = new DigestInputStream(new FileInputStream(
                        file), digest);
                byte[] buffer = new byte[1024];
                // The loop body is empty because each read already feeds its bytes into the
                // digest.
                while (inputStream.read(buffer) != -1) {
                }
            } catch (NoSuchAlgorithmException e) {
                // digest is still null here, since getInstance threw before the assignment, so the
                // result is null.
                e.printStackTrace();
            } catch (IOException e) {
                digest = null;
                e.printStackTrace();
            } catch (Exception e) {
                digest = null;
                e.printStackTrace();
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return toHex(digest);
    }

    /**
     * Calling digest() finishes the hash, so it can be taken only once per stream. An MD5 has 16
     * bytes, which gives 32 hex characters.
     */
    private static String toHex(MessageDigest md) {
        if (md == null) {
            return null;
        }
        byte[] bytes = md.digest();
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF makes the byte unsigned, so -1 becomes 255 and then "ff".
            // toHexString drops leading zeros, so 0x0a gives "a" and is padded to "0a".
            if (Integer.toHexString(0xFF & bytes[i]).length() == 1) {
                buffer.append("0").append(
                        Integer.toHexString(0xFF & bytes[i]));
            } else {
                buffer.append(Integer.toHexString(0xFF & bytes[i]));
            }
        }
        return buffer.toString();
    }
}
