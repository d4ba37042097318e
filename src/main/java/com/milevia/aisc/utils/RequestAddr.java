/*
 * Copies four bytes starting at offset and keeps both the raw bytes and their numeric value.
 */
package com.milevia.aisc.utils;

/**
 * The 4-byte address a device asks upgrade data for, little-endian like the address in the
 * upgrade file header (UpgradeFileInfo).
 */
public class RequestAddr {

    public long addr;

    public byte[] bAddr = new byte[4];

    public RequestAddr(byte[] data, int offset) {
        System.arraycopy(data, offset, bAddr, 0, 4);
        // Walks from the last byte down, so 00 10 00 08 gives 0x08001000. The & 0xFF mask and the
        // long type keep the value unsigned.
        for (int i = 3; i >= 0; i--) {
            addr = (addr << 8) | (bAddr[i] & 0xFF);
        }
    }
}
