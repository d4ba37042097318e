/*
 * Owns one USB serial connection for clients that bind to it. onCreate() registers the receiver
 * and searches for a device; the first supported device gets a permission request, and the
 * permission broadcast opens and configures the port, after which reads flow through readCallback
 * to the main thread. Clients get the service from UsbBinder, set their callback and call write();
 * until the GRANTED broadcast serialPort is null and writes are dropped.
 */
package com.milevia.aisc.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;
import com.milevia.aisc.interfaces.USBSerialCallback;

/**
 * USB串口服务：查找已插入的USB串口设备，申请权限后以115200 8N1打开，
 * 读到的数据在主线程通过USBSerialCallback.onSyncRead交出，状态变化以com.felhr.usbservice.*广播通知。
 */
public class UsbService extends Service {

    public static final String ACTION_USB_PERMISSION_GRANTED = "com.felhr.usbservice.USB_PERMISSION_GRANTED";
    public static final String ACTION_USB_PERMISSION_NOT_GRANTED = "com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED";
    public static final String ACTION_NO_USB = "com.felhr.usbservice.NO_USB";
    public static final String ACTION_USB_DISCONNECTED = "com.felhr.usbservice.USB_DISCONNECTED";
    public static final String ACTION_USB_NOT_SUPPORTED = "com.felhr.usbservice.USB_NOT_SUPPORTED";
    /**
     * Used only by this service's own permission request; the intent carries the package name and
     * the receiver is not exported.
     */
    private static final String ACTION_USB_PERMISSION = "com.milevia.aisc.USB_PERMISSION";
    private static final int BAUD_RATE = 115200;

    private final IBinder binder = new UsbBinder();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private UsbManager usbManager;
    private UsbDevice device;
    private UsbSerialDevice serialPort;
    private USBSerialCallback usbSerialCallback;

    /**
     * The library calls this off the main thread; posting moves delivery there and reads
     * usbSerialCallback only at that moment, so data arriving while no callback is set is dropped.
     */
    private final UsbSerialInterface.UsbReadCallback readCallback = data -> mainHandler.post(() -> {
        if (usbSerialCallback != null) {
            usbSerialCallback.onSyncRead(data);
        }
    });

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case ACTION_USB_PERMISSION:
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        openPort();
                    } else {
                        sendBroadcast(new Intent(ACTION_USB_PERMISSION_NOT_GRANTED));
                    }
                    break;
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    // An attachment starts a search only while no port is open, so a second device
                    // never replaces the open one.
                    if (serialPort == null) {
                        findSerialPortDevice();
                    }
                    break;
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    // Any detached USB device closes the open port and is reported as a
                    // disconnect.
                    closePort();
                    sendBroadcast(new Intent(ACTION_USB_DISCONNECTED));
                    break;
            }
        }
    };

    public class UsbBinder extends Binder {
        public UsbService getService() {
            return UsbService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        ContextCompat.registerReceiver(this, usbReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // The search result comes back only as a broadcast: NO_USB, NOT_SUPPORTED, or later
        // GRANTED or NOT_GRANTED.
        findSerialPortDevice();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is removed first so no attach or permission event can reopen the port after
        // it is closed.
        unregisterReceiver(usbReceiver);
        closePort();
    }

    public void setUsbSerialCallback(USBSerialCallback callback) {
        this.usbSerialCallback = callback;
    }

    public void write(byte[] data) {
        if (serialPort != null) {
            serialPort.write(data);
        }
    }

    public UsbSerialDevice getSerialPort() {
        return serialPort;
    }

    private void findSerialPortDevice() {
        if (usbManager.getDeviceList().isEmpty()) {
            sendBroadcast(new Intent(ACTION_NO_USB));
            return;
        }
        // Only the first supported device is used; device keeps it for openPort(), which runs when
        // the permission answer arrives.
        for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
            if (UsbSerialDevice.isSupported(usbDevice)) {
                device = usbDevice;
                //系统在权限结果中填入EXTRA_PERMISSION_GRANTED，所以PendingIntent须可变
                int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
                Intent permissionIntent = new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName());
                usbManager.requestPermission(device, PendingIntent.getBroadcast(this, 0, permissionIntent, flags));
                return;
            }
        }
        // Reached when devices are attached but none is a supported serial device.
        sendBroadcast(new Intent(ACTION_USB_NOT_SUPPORTED));
    }

    /**
     * 端口打开后才发出USB_PERMISSION_GRANTED，收到广播即可写入
     */
    private void openPort() {
        // openDevice() gives null without permission; a connection that opened while its port did
        // not is closed before reporting.
        UsbDeviceConnection connection = usbManager.openDevice(device);
        serialPort = connection == null ? null : UsbSerialDevice.createUsbSerialDevice(device, connection);
        if (serialPort == null || !serialPort.open()) {
            if (connection != null) {
                connection.close();
            }
            serialPort = null;
            sendBroadcast(new Intent(ACTION_USB_NOT_SUPPORTED));
            return;
        }
        // The peer must use the same 115200 baud, 8 data bits, 1 stop bit, no parity and no flow
        // control.
        serialPort.setBaudRate(BAUD_RATE);
        serialPort.setDataBits(UsbSerialInterface.DATA_BITS_8);
        serialPort.setStopBits(UsbSerialInterface.STOP_BITS_1);
        serialPort.setParity(UsbSerialInterface.PARITY_NONE);
        serialPort.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
        serialPort.read(readCallback);
        sendBroadcast(new Intent(ACTION_USB_PERMISSION_GRANTED));
    }

    private void closePort() {
        // With no port open this does nothing, so both detach and onDestroy() can call it.
        if (serialPort != null) {
            serialPort.close();
            serialPort = null;
        }
    }
}
