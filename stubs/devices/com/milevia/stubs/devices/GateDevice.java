/*
 * Stand-in for an "LFGATE" barrier-gate controller, played on Robolectric's Bluetooth shadows. Its
 * Bluetooth LE module advertises, offers BlePeer's GATT service, checks the auth challenge, answers
 * the heartbeat, its own commands (0x05) and test lines (0x7F), and hands 0x03 frames to the motor
 * controller. The controller speaks the ST form (long 0x55 frames, "cfg.*" names, APP.BMODE,
 * APP.ENGINE) or the HK form (short 0x55 frames, three-letter names, AMD, AEG), keeps a parameter
 * table, answers PRT, SET k=v, SAVE, BEEP, FLASH CLEAR and synctime, and takes firmware (prepare
 * 0x20 motor / 0x22 BLE module, packets 0x21 / 0x23), checking the size and MD5 it was told.
 */
package com.milevia.stubs.devices;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GateDevice extends BlePeer {

    public static final String NAME = "LFGATE";
    /** Firmware targets: the motor controller (0x20/0x21) and the Bluetooth module (0x22/0x23). */
    public static final int MOTOR = 1, BLE = 2;

    private static final byte[] SEAT = "GATEBL".getBytes(StandardCharsets.US_ASCII);
    /** The reply type of a command the controller refuses; 0x06 carries the answers it accepts. */
    private static final int REFUSED = 0x07;
    /** Each parameter: name, factory value, lowest and highest value it takes. */
    private static final String[] ST_TABLE = {"cfg.DnDecAng 60 0 90", "cfg.DnLowAng 10 0 90",
            "cfg.DnAccAng 20 0 90", "cfg.UpDecAng 60 0 90", "cfg.UpLowAng 50 0 90", "cfg.UpAccAng 20 0 90",
            "cfg.UpMaxPlu 2000 1 4000", "cfg.UpDecPlu 1850 1 4000", "cfg.UpMinPlu 500 1 1000",
            "cfg.DnMinPlu 500 1 1000", "cfg.BreakPlu 60 10 100", "cfg.RevseTim 40 0 100", "cfg.BkAccCnt 10 0 50",
            "cfg.ReverNum 8 0 50", "cfg.ForwdNum 8 0 50", "cfg.Dn2UpFlg 1 0 1", "cfg.BlockCur 8 0 10",
            "cfg.OvProCur 10 0 10", "cfg.StopAdAg 10 0 90", "cfg.NoSgWtTm 10000 0 65000",
            "cfg.PsCrWtTm 500 0 65000", "cfg.CoilOvTm 60000 0 65000", "cfg.UpStaPlu 2000 1 4000",
            "cfg.DnStaPlu 2000 1 4000", "cfg.DnMaxPlu 3000 1 4000", "cfg.DnStudyM 1 0 1",
            "cfg.UpStopPlu 1000 0 2000", "cfg.StudyPlu 400 400 1000", "APP.BMODE 1 0 2", "APP.ENGINE 0 0 1"};
    private static final String[] HK_TABLE = {"CDD 30 0 90", "CDL 10 0 90", "CDA 40 0 90", "CUD 30 0 90",
            "CUL 10 0 90", "CUA 20 0 90", "CUM 900 1 4000", "CUI 200 1 1000", "CUP 300 1 4000", "CRV 8 1 50",
            "CFR 8 1 50", "CDU 1 0 1", "CDS 1 0 1", "CNS 10000 0 65000", "CPC 500 0 65000", "CCO 60000 0 65000",
            "CUS 0 0 2000", "AMD 1 0 2", "AEG 0 0 1"};

    private final boolean hk;
    private final Map<String, String> params = new LinkedHashMap<>();
    private Map<String, String> saved = new LinkedHashMap<>();
    private final List<String> commands = new ArrayList<>();
    private final String[] versions = {null, "V2.1.3", "V1.0.4"};
    private final byte[][] firmware = new byte[3][];
    private final SecureRandom random = new SecureRandom();
    private boolean answering = true;
    public int heartbeats;
    private boolean lossy;
    private String clock;

    private final Frames.Stream link = new Frames.Stream(0xA5);
    private boolean authenticated;
    private int frameId;
    private int lostSession = -1;
    private int upTarget, upSize;
    private String upMd5, upVersion;
    private ByteArrayOutputStream upData;

    /** An ST gate at a fixed address: what the start run switches on (-Dstart.devices=GateDevice). */
    public GateDevice() {
        this("C4:7F:0E:2A:61:08", false);
    }

    /** Switches the gate on near the phone: from now on every scan sees it and it can be connected. */
    public GateDevice(String address, boolean hk) {
        super(address, NAME);
        this.hk = hk;
        factoryReset();
        install();
        Application context = RuntimeEnvironment.getApplication();
        // The phone it is near has Bluetooth LE, switched on.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.write(new byte[]{2, 0x01, 0x06, (byte) (name.length + 1), 0x09}, 0, 5);
        adv.write(name, 0, name.length);
        // Every scan in this stub reports the gate with the same fixed signal strength of -58 dBm,
        // whereas a real Bluetooth LE scan reports the strength the phone measured for each
        // advertisement it received.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(adv.toByteArray()), -58, System.nanoTime()));
    }

    /** The running parameter table, by the controller's own names. */
    public Map<String, String> params() {
        return new LinkedHashMap<>(params);
    }

    /** The table as the last SAVE stored it (empty after FLASH CLEAR). */
    public Map<String, String> saved() {
        return new LinkedHashMap<>(saved);
    }

    /** Every text command the controller received, in order. */
    public List<String> commands() {
        return new ArrayList<>(commands);
    }

    public String version(int target) {
        return versions[target];
    }

    /** The image the last finished upgrade of this target installed, or null. */
    public byte[] firmware(int target) {
        return firmware[target];
    }

    /** The time the last synctime set. */
    public String clock() {
        return clock;
    }

    /** False: the gate still takes what is written but answers nothing (it hangs). */
    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    /** True: every upgrade packet is lost the first time it is sent and arrives when sent again. */
    public void setLossy(boolean lossy) {
        this.lossy = lossy;
    }

    private void factoryReset() {
        params.clear();
        for (String row : hk ? HK_TABLE : ST_TABLE) {
            String[] f = row.split(" ");
            params.put(f[0], f[1]);
        }
    }

    // ------------------------------------------------------------------ Bluetooth module

    /** Reads the app's link frames (0xA5, command, length, payload, CRC) from the written chunks. */
    @Override
    protected void received(byte[] chunk) {
        for (byte[] f = link.next(chunk); f != null; f = link.next()) {
            int command = f[1] & 0xFF;
            byte[] payload = Arrays.copyOfRange(f, 4, f.length - 2);
            if (!answering || !Arrays.equals(f, Frames.link(command, payload)) || command != 0x01 && !authenticated) {
                continue;
            }
            if (command == 0x01) {
                auth(payload);
            } else if (command == 0x04 || command == 0x7F) {
                heartbeats += command == 0x04 ? 1 : 0;
                send(Frames.link(command, payload));
            } else if (command == 0x05) {
                String answer = moduleCommand(new String(payload, StandardCharsets.UTF_8).trim());
                send(Frames.link(0x05, answer.getBytes(StandardCharsets.UTF_8)));
            } else if (command == 0x03) {
                controller(payload);
            }
        }
    }

    /** The app's 6 random bytes R and X[i] = R[5-i]^seat[i]; the answer is a key K and K[5-i]^seat[i]. */
    private void auth(byte[] p) {
        authenticated = p.length == 12;
        for (int i = 0; authenticated && i < 6; i++) {
            authenticated = p[6 + i] == (byte) (p[5 - i] ^ SEAT[i]);
        }
        if (!authenticated) {
            send(Frames.link(0x01, new byte[]{1}));
            return;
        }
        byte[] answer = new byte[13];
        for (int i = 1; i <= 6; i++) {
            answer[i] = (byte) (random.nextInt(255) + 1);
        }
        for (int i = 0; i < 6; i++) {
            answer[7 + i] = (byte) (answer[6 - i] ^ SEAT[i]);
        }
        send(Frames.link(0x01, answer));
    }

    private String moduleCommand(String line) {
        String[] w = line.split("\\s+");
        String key = w.length == 3 && w[0].equalsIgnoreCase("set") ? name("cfg." + w[1]) : null;
        if (key != null && (key.equals("cfg.BlockCur") || key.equals("cfg.OvProCur")) && accepts(key, w[2])) {
            params.put(key, w[2]);
            return "OK";
        }
        return "unknown command: " + line;
    }

    // ------------------------------------------------------------------ motor controller

    private void controller(byte[] f) {
        int head = hk ? 5 : 25;
        if (f.length < head + 2 || f[0] != 0x55 || u16(f, hk ? 1 : 19) != f.length
                || Frames.crc(f, 0, f.length - 2) != u16(f, f.length - 2)) {
            return;
        }
        int type = f[hk ? 3 : 23] & 0xFF;
        byte session = f[hk ? 4 : 24];
        byte[] body = Arrays.copyOfRange(f, head, f.length - 2);
        if (type == 0x06) {
            command(new String(body, StandardCharsets.UTF_8).trim(), session);
        } else if (type == 0x20 || type == 0x22) {
            reply(type, session, int4(prepare(type == 0x20 ? MOTOR : BLE, new String(body, StandardCharsets.UTF_8))));
        } else if ((type == 0x21 || type == 0x23) && !(lossy && lostSession != (lostSession = session & 0xFF))) {
            reply(type, session, int4(packet(type == 0x21 ? MOTOR : BLE, body)));
        }
    }

    private void command(String line, byte session) {
        commands.add(line);
        String[] w = line.split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        switch (w[0].toUpperCase(Locale.ROOT)) {
            case "PRT":
                StringBuilder out = new StringBuilder();
                for (Map.Entry<String, String> e : params.entrySet()) {
                    if (arg.isEmpty() || arg.toUpperCase(Locale.ROOT).contains(e.getKey().toUpperCase(Locale.ROOT))) {
                        out.append(e.getKey()).append(hk ? ":" : "=").append(e.getValue()).append("\r\n");
                    }
                }
                text(session, out.toString());
                break;
            case "SET":
                String[] kv = arg.split("\\s*[= ]\\s*", 2);
                String key = name(kv[0]);
                if (key == null) {
                    refuse(session, "ERR unknown parameter " + kv[0]);
                } else if (kv.length < 2 || !accepts(key, kv[1])) {
                    refuse(session, "ERR value refused, " + key + "=" + params.get(key) + " (" + range(key) + ")");
                } else {
                    params.put(key, kv[1]);
                    text(session, key + "=" + kv[1] + "\r\n");
                }
                break;
            case "SAVE":
                saved = new LinkedHashMap<>(params);
                text(session, "SAVE OK\r\n");
                break;
            case "BEEP":
                text(session, "BEEP " + arg + " OK\r\n");
                break;
            case "FLASH":
                if (arg.equalsIgnoreCase("CLEAR")) {
                    factoryReset();
                    saved = new LinkedHashMap<>();
                    text(session, "FLASH CLEAR OK\r\n");
                } else {
                    refuse(session, "ERR unknown command " + line);
                }
                break;
            case "SYNCTIME":
                clock = arg.replace("\"", "");
                text(session, "btprint time set to " + clock + "\r\n");
                break;
            default:
                refuse(session, "ERR unknown command " + line);
        }
    }

    /** Told "md5=..\r\nversion=..\r\nfilesize=..": 0 go on, 1 that version runs already, 3 refused. */
    private int prepare(int target, String told) {
        Map<String, String> t = new LinkedHashMap<>();
        for (String line : told.split("\r\n")) {
            String[] kv = line.split("=", 2);
            t.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        if (t.getOrDefault("version", "").equals(versions[target])) {
            return 1;
        }
        upSize = t.containsKey("filesize") && t.get("filesize").matches("\\d+") ? Integer.parseInt(t.get("filesize")) : 0;
        if (upSize <= 0 || t.getOrDefault("md5", "").isEmpty()) {
            upData = null;
            return 3;
        }
        upTarget = target;
        upMd5 = t.get("md5");
        upVersion = t.get("version");
        upData = new ByteArrayOutputStream();
        return 0;
    }

    /** 0 next packet, 1 size or MD5 wrong, 2 installed, 3 nothing prepared. */
    private int packet(int target, byte[] body) {
        if (upData == null || target != upTarget) {
            return 3;
        }
        upData.write(body, 0, body.length);
        if (upData.size() < upSize) {
            return 0;
        }
        byte[] image = upData.toByteArray();
        upData = null;
        if (image.length != upSize || !md5(image).equalsIgnoreCase(upMd5)) {
            return 1;
        }
        firmware[target] = image;
        versions[target] = upVersion;
        return 2;
    }

    /** A text answer; an HK frame holds 128 bytes at most, so a long one goes line by line in several. */
    private void text(byte session, String text) {
        StringBuilder part = new StringBuilder();
        for (String line : text.split("(?<=\r\n)")) {
            if (hk && part.length() > 0 && part.length() + line.length() > 121) {
                reply(0x06, session, part.toString().getBytes(StandardCharsets.UTF_8));
                part.setLength(0);
            }
            part.append(line);
        }
        reply(0x06, session, part.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void refuse(byte session, String text) {
        reply(REFUSED, session, text.getBytes(StandardCharsets.UTF_8));
    }

    /** A controller frame, passed up by the Bluetooth module as link frame 0x02. */
    private void reply(int type, byte session, byte[] body) {
        int head = hk ? 5 : 25;
        byte[] f = new byte[body.length + head + 2];
        f[0] = 0x55;
        if (hk) {
            put16(f, 1, f.length);
        } else {
            put16(f, 1, ++frameId);
            Arrays.fill(f, 3, 19, (byte) 0xFF);
            put16(f, 19, f.length);
            f[21] = 0x01;
        }
        f[head - 2] = (byte) type;
        f[head - 1] = session;
        System.arraycopy(body, 0, f, head, body.length);
        put16(f, f.length - 2, Frames.crc(f, 0, f.length - 2));
        send(Frames.link(0x02, f));
    }

    private String name(String key) {
        for (String name : params.keySet()) {
            if (name.equalsIgnoreCase(key)) {
                return name;
            }
        }
        return null;
    }

    private String range(String key) {
        for (String row : hk ? HK_TABLE : ST_TABLE) {
            String[] f = row.split(" ");
            if (f[0].equals(key)) {
                return f[2] + "~" + f[3];
            }
        }
        return "";
    }

    private boolean accepts(String key, String value) {
        String[] r = range(key).split("~");
        return value.matches("-?\\d{1,9}") && Integer.parseInt(value) >= Integer.parseInt(r[0])
                && Integer.parseInt(value) <= Integer.parseInt(r[1]);
    }

    // ------------------------------------------------------------------ bytes

    private static int u16(byte[] b, int at) {
        return (b[at] & 0xFF) << 8 | b[at + 1] & 0xFF;
    }

    private static void put16(byte[] b, int at, int value) {
        b[at] = (byte) (value >> 8);
        b[at + 1] = (byte) value;
    }

    private static byte[] int4(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    private static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
