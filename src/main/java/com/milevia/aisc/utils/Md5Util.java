/*
 * Computes the MD5 digest of a file by streaming it in 8 KB chunks, and derives the 16-character
 * form from the full hex digest.
 */
package com.milevia.aisc.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class Md5Util {

    /**
     * 文件的MD5，32位小写十六进制；读取失败时返回null
     */
    public static String getFileMD5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x keeps leading zeros, so the 16 digest bytes always give 32 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 16位MD5: 32位MD5的第9到24位，与页面下发的md5比较。communicateType(升级所用的通信方式)不影响结果。
     */
    public static String getFileHalfMd5(File file, String communicateType) {
        String md5 = getFileMD5(file);
        // Characters 8 to 23 of the 32. An unreadable file yields an empty string rather than
        // null.
        return md5 == null ? "" : md5.substring(8, 24);
    }
}
