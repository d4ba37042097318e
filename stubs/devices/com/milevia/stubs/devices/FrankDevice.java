// Stand-in for the FRANK geomagnetic parking sensor on BLE: link auth, heartbeat, a serial console behind pass-through frames, cpu2 commands, the self-test, log lines and firmware upgrades it asks the app for.
package com.milevia.stubs.devices;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Link frames (0xA5): 01 auth (the app sends 6 random bytes and those reversed XOR the seat text;
 * the device checks them and answers 00, its own 6 random bytes and their reversed XOR, or 01),
 * 04 heartbeat (echoed), 03 a serial frame for the console (answered as 02 up), 05 a cpu2 command,
 * 7F the self-test. Console commands: "ver", "sample" (ADC, FFT and FFT2 lines of its last
 * readings, "[log]imsemi adc:{...}", the ADC line over several frames), "upgrade cpu1|cpu2|nbfw".
 * An upgrade asks for the image header (packet type 0x20/0x22/0x24 with no body), then for each
 * block by address (0x21/0x23/0x25), checks the image hash of the header and reports 0 (done) or 1
 * in a 0x20/0x22/0x24 packet with a body.
 */
public class FrankDevice extends BlePeer {

    private static final String[] KINDS = {"cpu1", "cpu2", "nbfw"};

    public final String serial;
    /** The seat text the link is keyed with; a gate's module ("GATEBL") refuses the sensor key of the app. */
    public String seat = "GEOBLE";
    public boolean authenticated;
    public int heartbeats;
    public int batteryMv = 3600;
    public final Map<String, byte[]> firmware = new LinkedHashMap<>();
    private final Frames.Stream in = new Frames.Stream(0xA5);
    private final SecureRandom random = new SecureRandom();
    private int samples;
    private int session;
    // upgrade in progress
    private String kind;
    private long baseAddr;
    private int size;
    private int hash;
    private ByteArrayOutputStream image;

    public FrankDevice(String serial) {
        super(macOf(serial), "FRANK");
        this.serial = serial;
    }

    /** The Bluetooth address of the sensor: digits 3 to 14 of its RFID serial. */
    public static String macOf(String serial) {
        String hex = serial.substring(2, 14).toUpperCase(Locale.ROOT);
        return hex.replaceAll("(..)(?!$)", "$1:");
    }

    @Override
    protected void received(byte[] chunk) {
        for (byte[] f = in.next(chunk); f != null; f = in.next()) {
            if (!Arrays.equals(Frames.link(f[1], Arrays.copyOfRange(f, 4, f.length - 2)), f)) {
                continue;
            }
            byte[] p = Arrays.copyOfRange(f, 4, f.length - 2);
            int cmd = f[1] & 0xFF;
            if (cmd == 0x01) {
                auth(p);
            } else if (cmd == 0x04 && authenticated) {
                heartbeats++;
                send(Frames.link(0x04, new byte[0]));
            } else if (cmd == 0x03 && authenticated) {
                serialFrame(p);
            } else if (cmd == 0x05 && authenticated) {
                send(Frames.link(0x05, cpu2(new String(p, StandardCharsets.UTF_8).trim()).getBytes(StandardCharsets.UTF_8)));
            } else if (cmd == 0x7F && authenticated) {
                String text = new String(p, StandardCharsets.UTF_8);
                String report = "self-test " + text + ": battery " + batteryMv + "mV, samples " + samples
                        + ", firmware " + version("cpu1");
                send(Frames.link(0x7F, report.getBytes(StandardCharsets.UTF_8)));
            }
        }
    }

    private void auth(byte[] p) {
        byte[] s = seat.getBytes(StandardCharsets.US_ASCII);
        authenticated = p.length == 12;
        for (int i = 0; authenticated && i < 6; i++) {
            authenticated = p[6 + i] == (byte) (p[5 - i] ^ s[i]);
        }
        byte[] answer = new byte[13];
        answer[0] = (byte) (authenticated ? 0 : 1);
        for (int i = 0; i < 6; i++) {
            answer[1 + i] = (byte) (1 + random.nextInt(255));
        }
        for (int i = 0; i < 6; i++) {
            answer[7 + i] = (byte) (answer[6 - i] ^ s[i]);
        }
        send(Frames.link(0x01, authenticated ? answer : new byte[]{1}));
    }

    private void serialFrame(byte[] f) {
        if (f.length < 27 || !Frames.serialValid(f)) {
            return;
        }
        int type = f[23] & 0xFF;
        int s = f[24] & 0xFF;
        byte[] body = Arrays.copyOfRange(f, 25, f.length - 2);
        if (type == 0x06) {
            String cmd = new String(body, StandardCharsets.UTF_8).trim();
            up(0x06, s, console(cmd).getBytes(StandardCharsets.UTF_8));
            if (cmd.equals("sample")) {
                sendSamples();
            } else if (cmd.startsWith("upgrade ") && Arrays.asList(KINDS).contains(cmd.substring(8))) {
                kind = cmd.substring(8);
                up(0x20 + 2 * index(kind), ++session, new byte[0]);
            }
        } else if (kind != null && type == 32 + 2 * index(kind) && body.length == 12) {
            onHeader(body);
        } else if (kind != null && type == 33 + 2 * index(kind) && body.length > 4) {
            onBlock(body);
        }
    }

    private String console(String cmd) {
        if (cmd.equals("ver")) {
            return "FRANK " + version("cpu1") + " " + serial;
        } else if (cmd.equals("sample")) {
            return "ok";
        } else if (cmd.startsWith("upgrade ") && Arrays.asList(KINDS).contains(cmd.substring(8))) {
            return "ok, upgrading " + cmd.substring(8);
        }
        return "unknown command: " + cmd;
    }

    private String cpu2(String cmd) {
        if (cmd.equals("ver")) {
            return "CPU2 " + version("cpu2");
        } else if (cmd.equals("battery")) {
            return "battery=" + batteryMv;
        }
        return "unknown cpu2 command: " + cmd;
    }

    /** The version tag of an installed image ("{{{RFGEO ... }}}"), or its size when it has none. */
    public String version(String which) {
        byte[] image = firmware.get(which);
        if (image == null) {
            return "V1.0.0";
        }
        String text = new String(image, StandardCharsets.ISO_8859_1);
        int at = text.indexOf("{{{RFGEO ");
        return at < 0 ? image.length + "B" : text.substring(at + 9, text.indexOf("}}}", at)).replaceAll(".* ", "");
    }

    /** Sends its latest readings as log lines: 24 ADC points in three frames, 16 FFT and 16 FFT2 points. */
    public void sendSamples() {
        samples++;
        StringBuilder adc = new StringBuilder();
        for (int i = 0; i < 24; i++) {
            adc.append(i % 8 == 0 && i > 0 ? "|" : " ").append(Math.round(2048 + 900 * Math.sin((i + samples) / 4.0)));
        }
        String[] parts = adc.toString().trim().split("\\|");
        up(0x06, 0, ("[log]imsemi adc:{" + parts[0]).getBytes(StandardCharsets.UTF_8));
        up(0x06, 0, (" " + parts[1].trim()).getBytes(StandardCharsets.UTF_8));
        up(0x06, 0, (" " + parts[2].trim() + "}").getBytes(StandardCharsets.UTF_8));
        up(0x06, 0, ("[log]imsemi fft:{" + spectrum(1) + "}").getBytes(StandardCharsets.UTF_8));
        up(0x06, 0, ("[log]imsemi fft2:{" + spectrum(2) + "}").getBytes(StandardCharsets.UTF_8));
    }

    private String spectrum(int pass) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            sb.append(i > 0 ? " " : "").append(Math.round(1000.0 / (1 + Math.abs(i - samples % 16)) / pass));
        }
        return sb.toString();
    }

    private void onHeader(byte[] h) {
        baseAddr = le(h, 0, 4);
        size = (int) le(h, 4, 4);
        hash = (int) le(h, 8, 2);
        if (le(h, 10, 2) != Frames.crc(h, 0, 10)) {
            finish(1);
            return;
        }
        image = new ByteArrayOutputStream();
        requestBlock();
    }

    private void onBlock(byte[] b) {
        if (le(b, 0, 4) != baseAddr + image.size()) {
            return;
        }
        image.write(b, 4, b.length - 4);
        if (image.size() < size) {
            requestBlock();
            return;
        }
        byte[] got = image.toByteArray();
        boolean ok = got.length == size && Frames.crc(got, 0, got.length) == hash;
        if (ok) {
            firmware.put(kind, got);
        }
        finish(ok ? 0 : 1);
    }

    private void requestBlock() {
        long addr = baseAddr + image.size();
        up(0x21 + 2 * index(kind), ++session, new byte[]{(byte) addr, (byte) (addr >> 8), (byte) (addr >> 16), (byte) (addr >> 24)});
    }

    private void finish(int result) {
        up(0x20 + 2 * index(kind), ++session, new byte[]{(byte) result});
        kind = null;
    }

    private static int index(String kind) {
        return Arrays.asList(KINDS).indexOf(kind);
    }

    private static long le(byte[] b, int from, int n) {
        long v = 0;
        for (int i = n - 1; i >= 0; i--) {
            v = (v << 8) | (b[from + i] & 0xFF);
        }
        return v;
    }

    /** A serial packet of the console, up through the link. */
    private void up(int type, int s, byte[] body) {
        send(Frames.link(0x02, Frames.serial(s, Frames.hex(serial), type, s & 0xFF, body)));
    }
}
