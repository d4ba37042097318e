// Stand-in for FastBle's BleScanCallback (com.clj.fastble): what BleManager.scan reports, on the main thread.
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public abstract class BleScanCallback {

    /** The scan was started (true), or could not start: Bluetooth off, no scanner, already scanning (false). */
    public abstract void onScanStarted(boolean success);

    /** A device that passes the scan rule was seen. */
    public abstract void onScanning(BleDevice bleDevice);

    /** The scan ended by timeout, cancelScan or a scanner failure, with each device seen once. */
    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
