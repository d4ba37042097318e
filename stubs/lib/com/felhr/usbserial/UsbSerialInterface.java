// Stand-in for UsbSerial's UsbSerialInterface (com.felhr.usbserial): the serial settings the app uses and the read callback.
package com.felhr.usbserial;

public interface UsbSerialInterface {

    int DATA_BITS_8 = 8;
    int STOP_BITS_1 = 1;
    int PARITY_NONE = 0;
    int FLOW_CONTROL_OFF = 0;

    /** Receives each block of bytes the device sent, on the port's read thread. */
    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }
}
