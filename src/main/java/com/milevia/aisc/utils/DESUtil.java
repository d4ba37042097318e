/*
 * Creates a new cipher for every call from the fixed KEY; get3DesKey() encrypts UTF-8 text into
 * raw bytes, null on any error, and decryECB() reverses it from a hex string and throws on error.
 */
package com.milevia.aisc.utils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * 3DES (DESede/ECB/PKCS5Padding) with the key shared by the app, the reader/Frank device and the
 * debugging page. The key below is a placeholder; a real deployment puts its own here.
 */
public class DESUtil {

    private static final byte[] KEY = "AISC_FRANK_3DES_KEY_0000".getBytes(StandardCharsets.US_ASCII);

    /**
     * 设备鉴权密钥: data (rfId + "FRANK") 的3DES密文
     */
    public static byte[] get3DesKey(String data) {
        try {
            return cipher(Cipher.ENCRYPT_MODE).doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 解密十六进制的3DES密文(页面传入的参数)，返回明文
     */
    public static String decryECB(String hex) throws Exception {
        // Two hex digits per byte: an odd final digit is ignored and a non-hex pair throws
        // NumberFormatException.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(data), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        // DESedeKeySpec uses the first 24 bytes of KEY, which is exactly 24 ASCII characters.
        cipher.init(mode, SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(KEY)));
        return cipher;
    }
}
