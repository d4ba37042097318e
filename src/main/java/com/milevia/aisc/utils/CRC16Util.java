/*
 * Computes the checksum bit by bit with no lookup table; an empty array returns 0xFFFF.
 */
package com.milevia.aisc.utils;

/**
 * CRC-16 of every frame the app exchanges with the gate, the BLE module and the reader: polynomial
 * 0x1021, initial value 0xFFFF, no reflection, no final xor (CRC-16/CCITT-FALSE, the same sum as
 * Geo_Config.app_crc16c). "123456789" gives 0x29B1.
 */
public class CRC16Util {

    public static int getCRC1021(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            // The mask keeps a negative byte from sign-extending before it moves into the high
            // half.
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return crc;
    }
}
