// Stand-in helper for the READER and FRANK devices: the two frame shapes they speak (serial frames and 0xA5 link frames), built and cut from a byte stream.
package com.milevia.stubs.devices;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Serial frame: 02, id(2), src(8), dst(8), total length(2), version 1, mode 0x1E, type, session,
 * body, CRC(2) big-endian. Link frame: A5, cmd, payload length(2), payload, CRC-1021(2) over
 * cmd..payload.
 */
final class Frames {

    private Frames() {
    }

    static byte[] serial(int id, byte[] src, int type, int session, byte[] body) {
        byte[] f = new byte[27 + body.length];
        f[0] = 2;
        f[1] = (byte) (id >> 8);
        f[2] = (byte) id;
        System.arraycopy(src, 0, f, 3, 8);
        Arrays.fill(f, 11, 19, (byte) 0xFF);
        f[19] = (byte) (f.length >> 8);
        f[20] = (byte) f.length;
        f[21] = 1;
        f[22] = 0x1E;
        f[23] = (byte) type;
        f[24] = (byte) session;
        System.arraycopy(body, 0, f, 25, body.length);
        int crc = crc(f, 0, f.length - 2);
        f[f.length - 2] = (byte) (crc >> 8);
        f[f.length - 1] = (byte) crc;
        return f;
    }

    static byte[] link(int cmd, byte[] payload) {
        byte[] f = new byte[payload.length + 6];
        f[0] = (byte) 0xA5;
        f[1] = (byte) cmd;
        f[2] = (byte) (payload.length >> 8);
        f[3] = (byte) payload.length;
        System.arraycopy(payload, 0, f, 4, payload.length);
        int crc = crc(f, 1, f.length - 2);
        f[f.length - 2] = (byte) (crc >> 8);
        f[f.length - 1] = (byte) crc;
        return f;
    }

    /** A serial frame whose CRC holds. */
    static boolean serialValid(byte[] f) {
        return crc(f, 0, f.length - 2) == (((f[f.length - 2] & 0xFF) << 8) | (f[f.length - 1] & 0xFF));
    }

    /** The devices' own CRC-16 of b[from..to): polynomial 0x1021, start 0xFFFF, not reflected. */
    static int crc(byte[] b, int from, int to) {
        int crc = 0xFFFF;
        for (int i = from; i < to; i++) {
            crc ^= (b[i] & 0xFF) << 8;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 0x8000) != 0 ? crc << 1 ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    static byte[] hex(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x));
        }
        return sb.toString();
    }

    /**
     * Collects a byte stream and cuts whole frames out of it: serial frames (marker 02) or link
     * frames (marker A5). Bytes before a marker are dropped.
     */
    static final class Stream {
        private final byte marker;
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

        Stream(int marker) {
            this.marker = (byte) marker;
        }

        /** Adds bytes; returns the next whole frame, or null until one is complete. */
        byte[] next(byte[] data) {
            buf.write(data, 0, data.length);
            byte[] b = buf.toByteArray();
            int start = 0;
            while (start < b.length && b[start] != marker) {
                start++;
            }
            int header = marker == 2 ? 21 : 4;
            if (b.length - start < header) {
                reset(b, start);
                return null;
            }
            int len = marker == 2 ? ((b[start + 19] & 0xFF) << 8) | (b[start + 20] & 0xFF)
                    : (((b[start + 2] & 0xFF) << 8) | (b[start + 3] & 0xFF)) + 6;
            if (b.length - start < len) {
                reset(b, start);
                return null;
            }
            reset(b, start + len);
            return Arrays.copyOfRange(b, start, start + len);
        }

        /** The next whole frame among bytes already collected, or null. */
        byte[] next() {
            return next(new byte[0]);
        }

        private void reset(byte[] b, int from) {
            buf.reset();
            buf.write(b, from, b.length - from);
        }
    }
}
