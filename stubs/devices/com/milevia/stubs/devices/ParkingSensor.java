// Stand-in for a parking sensor in the field: it only advertises its state in an 0xAA block of its scan record.
package com.milevia.stubs.devices;

import java.util.Calendar;

/**
 * Block: AA, version and command nibbles, block length (19), the sensor's 8-byte id, the radar
 * byte (space state in the top bit, radar state in the next three, current state in the three
 * after), the seconds since 2018-01-01 00:00 local time when a car last covered it (4 bytes,
 * little-endian), the minutes it stayed, then the CRC-1021 of all that, big-endian.
 */
public class ParkingSensor {

    public final String id;
    public int version = 1;
    public int command = 2;
    public boolean occupied;
    public int radarState;
    public int currentState;
    public long coveredAtMillis;
    public int dwellMinutes;
    public int rssi = -70;

    public ParkingSensor(String id) {
        this.id = id;
    }

    public byte[] block() {
        byte[] b = new byte[19];
        b[0] = (byte) 0xAA;
        b[1] = (byte) (version << 4 | command);
        b[2] = 19;
        System.arraycopy(Frames.hex(id), 0, b, 3, 8);
        b[11] = (byte) ((occupied ? 0x80 : 0) | radarState << 4 | currentState << 1);
        Calendar epoch = Calendar.getInstance();
        epoch.clear();
        epoch.set(2018, Calendar.JANUARY, 1);
        long seconds = (coveredAtMillis - epoch.getTimeInMillis()) / 1000;
        for (int i = 0; i < 4; i++) {
            b[12 + i] = (byte) (seconds >> (8 * i));
        }
        b[16] = (byte) dwellMinutes;
        int crc = Frames.crc(b, 0, 17);
        b[17] = (byte) (crc >> 8);
        b[18] = (byte) crc;
        return b;
    }

    public void advertise() {
        advertise(block());
    }

    /** One advertisement carrying this block (as received, garbled or not) in the manufacturer data, after a two-byte company id. */
    public void advertise(byte[] block) {
        byte[] md = new byte[2 + 19];
        md[0] = 0x4D;
        md[1] = 0x4C;
        System.arraycopy(block, 0, md, 2, 19);
        BlePeer.advertise(FrankDevice.macOf(id), rssi, BlePeer.record("PARK", md));
    }
}
