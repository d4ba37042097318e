// Stand-in for UsbSerial's UsbSerialDevice (com.felhr.usbserial): a USB serial port over android.hardware.usb, bulk endpoints with a read thread and a write thread, CDC-ACM line coding.
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.os.Build;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The port uses the first interface that has a bulk IN and a bulk OUT endpoint. When the device
 * also has a communications-class (CDC) interface, baud rate, data bits, stop bits and parity are
 * sent to it as SET_LINE_CODING, and open() raises DTR and RTS; other chips keep their own
 * settings. Each read is one transfer of the IN endpoint's max packet size (a UsbRequest from
 * Android 8 on, so a host playing the device under Robolectric, whose UsbRequest completes only
 * when the buffer is full, sends whole packets or gives the endpoint a max packet size of 1).
 * Writes are queued and sent in order by the write thread.
 */
public class UsbSerialDevice implements UsbSerialInterface {

    private static final int REQTYPE_HOST_TO_INTERFACE = UsbConstants.USB_TYPE_CLASS | 0x01;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int CONTROL_DTR_RTS = 0x03;
    private static final int TIMEOUT = 5000;
    private static final int MAX_BULK_LENGTH = 16384;

    private final UsbDevice device;
    private final UsbDeviceConnection connection;
    private UsbInterface dataInterface;
    private UsbInterface controlInterface;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    private UsbRequest readRequest;

    private int baudRate = 9600;
    private int dataBits = DATA_BITS_8;
    private int stopBits = STOP_BITS_1;
    private int parity = PARITY_NONE;

    private volatile boolean running;
    private volatile UsbReadCallback readCallback;
    private final LinkedBlockingQueue<byte[]> writeQueue = new LinkedBlockingQueue<>();
    private Thread readThread;
    private Thread writeThread;

    private UsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
    }

    /** True when the device has an interface with a bulk IN and a bulk OUT endpoint. */
    public static boolean isSupported(UsbDevice device) {
        return findDataInterface(device) != null;
    }

    /** A port on the opened connection, or null when the device is not supported. */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        return isSupported(device) ? new UsbSerialDevice(device, connection) : null;
    }

    private static UsbInterface findDataInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (bulkEndpoint(usbInterface, UsbConstants.USB_DIR_IN) != null
                    && bulkEndpoint(usbInterface, UsbConstants.USB_DIR_OUT) != null) {
                return usbInterface;
            }
        }
        return null;
    }

    private static UsbEndpoint bulkEndpoint(UsbInterface usbInterface, int direction) {
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == direction) {
                return endpoint;
            }
        }
        return null;
    }

    /** Claims the interfaces, applies the line settings and starts reading and writing; false when the device refuses. */
    public boolean open() {
        dataInterface = findDataInterface(device);
        if (dataInterface == null) {
            return false;
        }
        inEndpoint = bulkEndpoint(dataInterface, UsbConstants.USB_DIR_IN);
        outEndpoint = bulkEndpoint(dataInterface, UsbConstants.USB_DIR_OUT);
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                controlInterface = device.getInterface(i);
                break;
            }
        }
        if (controlInterface != null && !connection.claimInterface(controlInterface, true)) {
            return false;
        }
        if (!connection.claimInterface(dataInterface, true)) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            readRequest = new UsbRequest();
            if (!readRequest.initialize(connection, inEndpoint)) {
                return false;
            }
        }
        applyLineCoding();
        if (controlInterface != null) {
            connection.controlTransfer(REQTYPE_HOST_TO_INTERFACE, SET_CONTROL_LINE_STATE, CONTROL_DTR_RTS,
                    controlInterface.getId(), null, 0, TIMEOUT);
        }
        running = true;
        readThread = new Thread(this::readLoop, "UsbSerial-read");
        writeThread = new Thread(this::writeLoop, "UsbSerial-write");
        readThread.start();
        writeThread.start();
        return true;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
        applyLineCoding();
    }

    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
        applyLineCoding();
    }

    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
        applyLineCoding();
    }

    public void setParity(int parity) {
        this.parity = parity;
        applyLineCoding();
    }

    /** CDC-ACM has no flow control request, so the only setting, off, needs nothing sent. */
    public void setFlowControl(int flowControl) {
    }

    /** The callback gets every block read from now on. */
    public void read(UsbReadCallback callback) {
        readCallback = callback;
    }

    /** Queues data for the write thread; nothing is sent once the port is closed. */
    public void write(byte[] data) {
        if (running && data != null && data.length > 0) {
            writeQueue.offer(data.clone());
        }
    }

    /** Stops both threads, releases the interfaces and closes the connection. */
    public void close() {
        running = false;
        if (writeThread != null) {
            writeThread.interrupt();
        }
        if (readRequest != null) {
            readRequest.cancel();
            joinQuietly(readThread);
            readRequest.close();
        }
        joinQuietly(readThread);
        writeQueue.clear();
        if (dataInterface != null) {
            connection.releaseInterface(dataInterface);
        }
        if (controlInterface != null) {
            connection.releaseInterface(controlInterface);
        }
        connection.close();
    }

    private static void joinQuietly(Thread thread) {
        if (thread == null) {
            return;
        }
        try {
            thread.join(200);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** CDC SET_LINE_CODING: baud rate (4 bytes, little-endian), stop bits, parity, data bits. */
    private void applyLineCoding() {
        if (controlInterface == null) {
            return;
        }
        byte[] coding = {
                (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) (stopBits == 2 ? 2 : 0), (byte) parity, (byte) dataBits};
        connection.controlTransfer(REQTYPE_HOST_TO_INTERFACE, SET_LINE_CODING, 0, controlInterface.getId(),
                coding, coding.length, TIMEOUT);
    }

    private void readLoop() {
        int size = Math.max(1, inEndpoint.getMaxPacketSize());
        ByteBuffer buffer = ByteBuffer.allocate(size);
        byte[] bytes = new byte[size];
        while (running) {
            int length;
            try {
                if (readRequest != null) {
                    buffer.clear();
                    if (!readRequest.queue(buffer) || connection.requestWait() == null) {
                        break;
                    }
                    length = buffer.position();
                    buffer.flip();
                    buffer.get(bytes, 0, length);
                } else {
                    length = connection.bulkTransfer(inEndpoint, bytes, size, 100);
                }
            } catch (RuntimeException e) {
                break;
            }
            UsbReadCallback callback = readCallback;
            if (running && length > 0 && callback != null) {
                byte[] data = new byte[length];
                System.arraycopy(bytes, 0, data, 0, length);
                callback.onReceivedData(data);
            }
        }
    }

    private void writeLoop() {
        while (running) {
            byte[] data;
            try {
                data = writeQueue.take();
            } catch (InterruptedException e) {
                return;
            }
            for (int offset = 0; offset < data.length && running; offset += MAX_BULK_LENGTH) {
                int length = Math.min(MAX_BULK_LENGTH, data.length - offset);
                if (connection.bulkTransfer(outEndpoint, data, offset, length, TIMEOUT) < 0) {
                    break;
                }
            }
        }
    }
}
