// Stand-in for the RFID reader on USB-OTG: a USB serial device on Robolectric's USB shadows, running the same reader firmware as the BLE one.
package com.milevia.stubs.devices;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.lang.reflect.Proxy;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

/**
 * One interface with a bulk OUT endpoint and a bulk IN endpoint of max packet size 1, so every
 * byte the reader sends is one read of the port. Plugging it in makes it known to the UsbManager
 * and announces it the way the system does; once the app has opened it, {@link #serve} answers
 * what the app writes.
 */
public class UsbReader {

    public final RfidReader reader;
    public final UsbDevice device;
    private volatile Thread pump;

    public UsbReader(String tag) {
        reader = new RfidReader(tag);
        UsbEndpoint in = endpoint(0x81, 1);
        UsbEndpoint out = endpoint(0x01, 64);
        UsbInterface data = ReflectionHelpers.callConstructor(UsbInterface.class, from(int.class, 0), from(int.class, 0),
                from(String.class, "RFID reader"), from(int.class, UsbConstants.USB_CLASS_CDC_DATA), from(int.class, 0), from(int.class, 0));
        ReflectionHelpers.callInstanceMethod(data, "setEndpoints", from(Parcelable[].class, new Parcelable[]{out, in}));
        UsbConfiguration config = ReflectionHelpers.callConstructor(UsbConfiguration.class, from(int.class, 1),
                from(String.class, "serial"), from(int.class, 0x80), from(int.class, 50));
        ReflectionHelpers.callInstanceMethod(config, "setInterfaces", from(Parcelable[].class, new Parcelable[]{data}));
        Object builder = ReflectionHelpers.callConstructor(ReflectionHelpers.loadClass(UsbDevice.class.getClassLoader(), "android.hardware.usb.UsbDevice$Builder"),
                from(String.class, "/dev/bus/usb/001/002"), from(int.class, 0x1A86), from(int.class, 0x7523),
                from(int.class, 0), from(int.class, 0), from(int.class, 0), from(String.class, "Milevia"),
                from(String.class, "RFID READER"), from(String.class, "1.0"), from(UsbConfiguration[].class, new UsbConfiguration[]{config}),
                from(String.class, tag), from(boolean.class, false), from(boolean.class, false), from(boolean.class, false),
                from(boolean.class, false), from(boolean.class, false));
        Class<?> serialReader = ReflectionHelpers.loadClass(UsbDevice.class.getClassLoader(), "android.hardware.usb.IUsbSerialReader");
        Object serialNumber = Proxy.newProxyInstance(serialReader.getClassLoader(), new Class<?>[]{serialReader},
                (proxy, method, args) -> method.getName().equals("getSerial") ? tag : null);
        device = ReflectionHelpers.callInstanceMethod(builder, "build", from(serialReader, serialNumber));
    }

    private static UsbEndpoint endpoint(int address, int maxPacketSize) {
        return ReflectionHelpers.callConstructor(UsbEndpoint.class, from(int.class, address),
                from(int.class, UsbConstants.USB_ENDPOINT_XFER_BULK), from(int.class, maxPacketSize), from(int.class, 0));
    }

    /** The cable goes in: the device is listed, its permission granted, and the attach broadcast sent. */
    public void plugIn(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** The cable comes out. */
    public void unplug(Context context) {
        pump = null;
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(manager).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** Answers, on a thread of its own, what the app writes to the connection it opened. */
    public void serve(UsbDeviceConnection connection) {
        ShadowUsbDeviceConnection port = shadowOf(connection);
        Thread thread = new Thread(() -> {
            InputStream written = port.getOutgoingDataStream();
            byte[] buf = new byte[512];
            try {
                while (pump == Thread.currentThread()) {
                    int n = written.read(buf);
                    if (n < 0) {
                        return;
                    }
                    byte[] chunk = new byte[n];
                    System.arraycopy(buf, 0, chunk, 0, n);
                    for (byte b : reader.onBytes(chunk)) {
                        port.writeIncomingData(new byte[]{b});
                    }
                }
            } catch (Exception e) {
                // the port was closed
            }
        }, "UsbReader");
        pump = thread;
        thread.setDaemon(true);
        thread.start();
    }
}
