// Stand-in for the RFID reader's firmware: answers the serial frames the app sends (read the serial of the tag in the field, auth, tag commands), whether they come over BLE or USB.
package com.milevia.stubs.devices;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A frame to the broadcast address (dst all FF) with the command "read" reads the serial of the
 * tag in the field. A frame addressed to that serial carries "auth &lt;hex&gt;" (the 3DES of
 * serial + "FRANK" with the key shared with the app) or, once authorised, a tag command: "ver",
 * "get &lt;key&gt;", "set &lt;key&gt;=&lt;value&gt;". The answer is a serial frame of the same session whose body
 * is a 4-digit code, CRLF, the result, CRLF CRLF; the auth result is given in hex. Frames for
 * another serial get no answer, as no such tag is in the field.
 */
public class RfidReader {

    static final String OK = "0000";
    static final String AUTH_FAILED = "0003";
    static final String UNKNOWN = "0004";
    static final String NOT_AUTHORISED = "0005";

    /** The serial of the tag held to the reader (16 hex digits), or null when none is. */
    public String tag;
    public boolean authorised;
    public final Map<String, String> memory = new LinkedHashMap<>();
    private final Frames.Stream in = new Frames.Stream(2);

    public RfidReader(String tag) {
        this.tag = tag;
        memory.put("mode", "1");
    }

    /** Takes bytes from the app; returns the bytes to answer with (empty when none). */
    public byte[] onBytes(byte[] data) {
        byte[] frame = in.next(data);
        byte[] out = new byte[0];
        while (frame != null) {
            byte[] answer = answer(frame);
            if (answer != null) {
                byte[] both = Arrays.copyOf(out, out.length + answer.length);
                System.arraycopy(answer, 0, both, out.length, answer.length);
                out = both;
            }
            frame = in.next();
        }
        return out;
    }

    private byte[] answer(byte[] f) {
        if (!Frames.serialValid(f) || tag == null) {
            return null;
        }
        String dst = Frames.hex(Arrays.copyOfRange(f, 11, 19));
        String cmd = new String(f, 25, f.length - 27, StandardCharsets.UTF_8).trim();
        String code = OK;
        String result;
        if (dst.equals("FFFFFFFFFFFFFFFF")) {
            if (cmd.equalsIgnoreCase("read")) {
                result = tag;
                authorised = false;
            } else {
                code = UNKNOWN;
                result = "unknown command: " + cmd;
            }
        } else if (!dst.equalsIgnoreCase(tag)) {
            return null;
        } else if (cmd.startsWith("auth ")) {
            authorised = checkAuth(cmd.substring(5).trim());
            code = authorised ? OK : AUTH_FAILED;
            result = Frames.hex((authorised ? "auth ok" : "auth failed").getBytes(StandardCharsets.US_ASCII));
        } else if (!authorised) {
            code = NOT_AUTHORISED;
            result = "not authorised";
        } else if (cmd.equals("ver")) {
            result = "RFID TAG V2.1 " + tag;
        } else if (cmd.startsWith("get ") && memory.containsKey(cmd.substring(4))) {
            result = cmd.substring(4) + "=" + memory.get(cmd.substring(4));
        } else if (cmd.startsWith("set ") && cmd.contains("=")) {
            String[] kv = cmd.substring(4).split("=", 2);
            memory.put(kv[0], kv[1]);
            result = "ok " + kv[0] + "=" + kv[1];
        } else {
            code = UNKNOWN;
            result = "unknown command: " + cmd;
        }
        byte[] body = (code + "\r\n" + result + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        int id = ((f[1] & 0xFF) << 8) | (f[2] & 0xFF);
        return Frames.serial(id, Frames.hex(tag), 0x06, f[24] & 0xFF, body);
    }

    private boolean checkAuth(String hex) {
        try {
            Cipher des = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            des.init(Cipher.DECRYPT_MODE, new SecretKeySpec("AISC_FRANK_3DES_KEY_0000".getBytes(StandardCharsets.US_ASCII), "DESede"));
            return new String(des.doFinal(Frames.hex(hex)), StandardCharsets.UTF_8).equals(tag + "FRANK");
        } catch (Exception e) {
            return false;
        }
    }

    /** The RFID reader on BLE, named READER. */
    public static class Ble extends BlePeer {
        public final RfidReader reader;

        public Ble(String address, String tag) {
            super(address, "READER");
            reader = new RfidReader(tag);
        }

        @Override
        protected void received(byte[] chunk) {
            byte[] out = reader.onBytes(chunk);
            if (out.length > 0) {
                send(out);
            }
        }
    }
}
