// Stand-in for UsbSerial's HexData (com.felhr.utils): bytes as readable hex for the app's logs.
package com.felhr.utils;

public class HexData {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /** Upper-case hex pairs separated by spaces: {0x0A, (byte) 0xFF} gives "0A FF". Null gives null. */
    public static String hexToString(byte[] data) {
        if (data == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(DIGITS[(data[i] >> 4) & 0x0F]).append(DIGITS[data[i] & 0x0F]);
        }
        return sb.toString();
    }
}
