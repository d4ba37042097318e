// Stand-in for a classic Bluetooth SPP (serial port profile) device, such as a GPS receiver with a serial link: it answers the
// phone's discovery with ACTION_FOUND, accepts an RFCOMM link on the SPP UUID and sends text over it. Host side, over Robolectric's
// BluetoothAdapter/BluetoothDevice/BluetoothSocket shadows; tests that use it add ShadowSppLink to their shadows.
package com.milevia.stubs.devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SppDevice {

    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** Devices in range, by address. */
    private static final Map<String, SppDevice> IN_RANGE = new ConcurrentHashMap<>();

    private final String name;
    private final String address;
    private volatile BluetoothSocket socket;

    public SppDevice(String name, String address) {
        this.name = name;
        this.address = address;
        IN_RANGE.put(address, this);
    }

    /** The device is switched off: it no longer answers discovery or links. */
    public void powerOff() {
        IN_RANGE.remove(address);
        socket = null;
    }

    /**
     * Answers the phone's running discovery with ACTION_FOUND; false when the phone is not
     * discovering.
     */
    public boolean announce(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isDiscovering()) {
            return false;
        }
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName(name);
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        return true;
    }

    public boolean isLinked() {
        BluetoothSocket link = socket;
        return link != null && link.isConnected();
    }

    /** Sends text (UTF-8) to the phone over the open link. */
    public void send(String text) throws IOException {
        BluetoothSocket link = socket;
        if (link == null || !link.isConnected()) {
            throw new IOException("no link");
        }
        ShadowBluetoothSocket shadow = Shadow.extract(link);
        shadow.getInputStreamFeeder().write(text.getBytes(StandardCharsets.UTF_8));
        shadow.getInputStreamFeeder().flush();
    }

    /**
     * The phone side of an RFCOMM link: a socket to a device in range with the SPP service
     * connects to it; any other fails to connect (it comes closed), as a device out of range does.
     */
    @Implements(BluetoothDevice.class)
    public static class ShadowSppLink extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice realDevice;

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            BluetoothSocket link = Shadow.newInstanceOf(BluetoothSocket.class);
            SppDevice device = IN_RANGE.get(realDevice.getAddress());
            if (device == null || !SPP_UUID.equals(uuid)) {
                link.close();
            } else {
                device.socket = link;
            }
            return link;
        }
    }
}
