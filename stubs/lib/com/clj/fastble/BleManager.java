// Stand-in for FastBle's BleManager (com.clj.fastble): BLE scan, connect and GATT operations over android.bluetooth, results on the main looper.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.bluetooth.BleBluetooth;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleIndicateCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleRssiCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One link per device address. Scans run on the adapter's BluetoothLeScanner and are filtered
 * here by the rule of initScanRule. All callbacks arrive on the main looper; after destroy()
 * nothing more is reported for the scans and links that were open.
 */
public class BleManager {

    private static final String TAG = "FastBle";
    private static final long DEFAULT_CONNECT_OVER_TIME = 10000;
    private static final int DEFAULT_OPERATE_TIMEOUT = 5000;
    /** Bytes a write chunk holds before an MTU is agreed: the default ATT MTU of 23 less 3 header bytes. */
    private static final int DEFAULT_SPLIT_WRITE_NUM = 20;

    private static volatile BleManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context context;
    private boolean enableLog;
    private long connectOverTime = DEFAULT_CONNECT_OVER_TIME;
    private int operateTimeout = DEFAULT_OPERATE_TIMEOUT;
    private int splitWriteNum = DEFAULT_SPLIT_WRITE_NUM;
    private BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder().build();
    private final Map<String, BleBluetooth> bluetoothMap = new HashMap<>();
    /** Bumped by destroy(); work posted before that is dropped. */
    private int generation;

    private BleScanState scanState = BleScanState.STATE_IDLE;
    private BluetoothLeScanner activeScanner;
    private ScanCallback platformScanCallback;
    private BleScanCallback scanCallback;
    private final List<BleDevice> scanResults = new ArrayList<>();
    private final Runnable scanTimeout = this::finishScan;

    public static BleManager getInstance() {
        if (instance == null) {
            synchronized (BleManager.class) {
                if (instance == null) {
                    instance = new BleManager();
                }
            }
        }
        return instance;
    }

    public void init(Application app) {
        context = app;
    }

    public BleManager enableLog(boolean enable) {
        enableLog = enable;
        return this;
    }

    public BleManager setConnectOverTime(long millis) {
        if (millis > 0) {
            connectOverTime = millis;
        }
        return this;
    }

    public BleManager setOperateTimeout(int millis) {
        if (millis > 0) {
            operateTimeout = millis;
        }
        return this;
    }

    public int getOperateTimeout() {
        return operateTimeout;
    }

    /** Bytes a write chunk holds; set to the agreed MTU less 3 once setMtu succeeds. */
    public BleManager setSplitWriteNum(int num) {
        if (num > 0) {
            splitWriteNum = num;
        }
        return this;
    }

    public int getSplitWriteNum() {
        return splitWriteNum;
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRuleConfig = config;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        if (context == null) {
            return BluetoothAdapter.getDefaultAdapter();
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    public boolean isSupportBle() {
        return context != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && getBluetoothAdapter() != null;
    }

    public boolean isBlueEnable() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /** Runs r on the main looper unless destroy() is called first. */
    public void post(int forGeneration, Runnable r) {
        mainHandler.post(() -> {
            if (forGeneration == generation) {
                r.run();
            }
        });
    }

    private void log(String msg) {
        if (enableLog) {
            Log.d(TAG, msg);
        }
    }

    // ------------------------------------------------------------------ scan

    public BleScanState getScanSate() {
        return scanState;
    }

    /**
     * Scans until the rule's timeout or cancelScan. Devices whose name the rule does not accept
     * are skipped; with auto filter on, each address is reported once.
     */
    public void scan(BleScanCallback callback) {
        // A null callback is ignored here, whereas FastBle's scan throws IllegalArgumentException
        // for it.
        if (callback == null) {
            return;
        }
        BluetoothAdapter adapter = getBluetoothAdapter();
        BluetoothLeScanner scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (scanState == BleScanState.STATE_SCANNING || scanner == null) {
            post(generation, () -> callback.onScanStarted(false));
            return;
        }
        ScanCallback platform = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                post(generation, () -> onScanResultOnMain(this, result));
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                post(generation, () -> {
                    for (ScanResult result : results) {
                        onScanResultOnMain(this, result);
                    }
                });
            }

            @Override
            public void onScanFailed(int errorCode) {
                log("scan failed: " + errorCode);
                post(generation, () -> {
                    if (platformScanCallback == this) {
                        finishScan();
                    }
                });
            }
        };
        scanResults.clear();
        scanCallback = callback;
        platformScanCallback = platform;
        activeScanner = scanner;
        scanState = BleScanState.STATE_SCANNING;
        // Reported before the results the scanner may hand over while starting.
        post(generation, () -> callback.onScanStarted(true));
        try {
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            // Every advertiser is taken, and only the rule's device names are checked afterwards.
            // FastBle instead hands the rule's service UUIDs to BluetoothAdapter.startLeScan and
            // also matches the rule's MAC.
            scanner.startScan(null, settings, platform);
        } catch (RuntimeException e) {
            log("startScan failed: " + e);
            finishScan();
            return;
        }
        if (scanRuleConfig.getScanTimeOut() > 0) {
            mainHandler.postDelayed(scanTimeout, scanRuleConfig.getScanTimeOut());
        }
    }

    private void onScanResultOnMain(ScanCallback source, ScanResult result) {
        if (source != platformScanCallback || result == null || result.getDevice() == null) {
            return;
        }
        ScanRecord record = result.getScanRecord();
        BleDevice device = new BleDevice(result.getDevice(), result.getRssi(),
                record == null ? null : record.getBytes(), result.getTimestampNanos());
        if (device.getName() == null && record != null) {
            device.setName(record.getDeviceName());
        }
        if (!acceptsName(device.getName())) {
            return;
        }
        int known = -1;
        for (int i = 0; i < scanResults.size(); i++) {
            if (scanResults.get(i).getMac().equals(device.getMac())) {
                known = i;
                break;
            }
        }
        if (known >= 0) {
            if (scanRuleConfig.isAutoFilterSameDevice()) {
                return;
            }
            scanResults.set(known, device);
        } else {
            scanResults.add(device);
        }
        scanCallback.onScanning(device);
    }

    private boolean acceptsName(String name) {
        String[] names = scanRuleConfig.getDeviceNames();
        if (names == null || names.length == 0) {
            return true;
        }
        if (name == null) {
            return false;
        }
        for (String wanted : names) {
            if (scanRuleConfig.isFuzzyName() ? name.contains(wanted) : name.equals(wanted)) {
                return true;
            }
        }
        return false;
    }

    /** Stops a running scan, which then reports onScanFinished. */
    public void cancelScan() {
        if (scanState == BleScanState.STATE_SCANNING) {
            finishScan();
        }
    }

    private void finishScan() {
        BleScanCallback callback = scanCallback;
        List<BleDevice> results = new ArrayList<>(scanResults);
        stopScanner();
        if (callback != null) {
            post(generation, () -> callback.onScanFinished(results));
        }
    }

    private void stopScanner() {
        mainHandler.removeCallbacks(scanTimeout);
        if (activeScanner != null && platformScanCallback != null) {
            try {
                activeScanner.stopScan(platformScanCallback);
            } catch (RuntimeException e) {
                log("stopScan failed: " + e);
            }
        }
        activeScanner = null;
        platformScanCallback = null;
        scanCallback = null;
        scanResults.clear();
        scanState = BleScanState.STATE_IDLE;
    }

    // ------------------------------------------------------------------ connections

    private static String key(BleDevice bleDevice) {
        return bleDevice.getDevice().getAddress();
    }

    private BleBluetooth connected(BleDevice bleDevice) {
        if (bleDevice == null || bleDevice.getDevice() == null) {
            return null;
        }
        BleBluetooth bluetooth = bluetoothMap.get(key(bleDevice));
        return bluetooth != null && bluetooth.isConnected() ? bluetooth : null;
    }

    /** Called by a link that ended, so the address can be connected afresh. */
    public void removeBleBluetooth(BleBluetooth bluetooth) {
        String key = key(bluetooth.getDevice());
        if (bluetoothMap.get(key) == bluetooth) {
            bluetoothMap.remove(key);
        }
    }

    /**
     * Connects over GATT with the rule's autoConnect flag and discovers services. Connecting an
     * address that is already connected or connecting hands that link to this callback.
     */
    public void connect(BleDevice bleDevice, BleGattCallback callback) {
        // Returns nothing and lets a null callback through. FastBle's connect returns the
        // BluetoothGatt and throws IllegalArgumentException for a null callback.
        if (bleDevice == null || bleDevice.getDevice() == null) {
            post(generation, () -> {
                if (callback != null) {
                    callback.onConnectFail(bleDevice, new BleException(BleException.ERROR_CODE_OTHER, "not found device"));
                }
            });
            return;
        }
        BleBluetooth existing = bluetoothMap.get(key(bleDevice));
        if (existing != null) {
            existing.reuse(bleDevice, callback);
            return;
        }
        if (!isBlueEnable()) {
            post(generation, () -> {
                if (callback != null) {
                    callback.onConnectFail(bleDevice, new BleException(BleException.ERROR_CODE_OTHER, "Bluetooth not enable"));
                }
            });
            return;
        }
        log("connect " + key(bleDevice));
        BleBluetooth bluetooth = new BleBluetooth(this, bleDevice, callback, generation);
        bluetoothMap.put(key(bleDevice), bluetooth);
        bluetooth.connect(context, scanRuleConfig.isAutoConnect(), connectOverTime);
    }

    public boolean isConnected(BleDevice bleDevice) {
        return connected(bleDevice) != null;
    }

    /** The connected link of this device, or null. */
    public BleBluetooth getBleBluetooth(BleDevice bleDevice) {
        return connected(bleDevice);
    }

    /** The device's link keeps going but reports nothing more to the callback given to connect. */
    public void removeConnectGattCallback(BleDevice bleDevice) {
        if (bleDevice == null || bleDevice.getDevice() == null) {
            return;
        }
        BleBluetooth bluetooth = bluetoothMap.get(key(bleDevice));
        if (bluetooth != null) {
            bluetooth.removeConnectGattCallback();
        }
    }

    public void disconnect(BleDevice bleDevice) {
        if (bleDevice == null || bleDevice.getDevice() == null) {
            return;
        }
        BleBluetooth bluetooth = bluetoothMap.remove(key(bleDevice));
        if (bluetooth != null) {
            log("disconnect " + key(bleDevice));
            bluetooth.disconnect();
        }
    }

    /** Stops the scan and closes every link without reporting either. Settings and init() stay. */
    public void destroy() {
        if (scanState == BleScanState.STATE_SCANNING) {
            stopScanner();
        }
        generation++;
        for (BleBluetooth bluetooth : bluetoothMap.values()) {
            bluetooth.destroy();
        }
        bluetoothMap.clear();
    }

    // ------------------------------------------------------------------ GATT operations

    public void setMtu(BleDevice bleDevice, int mtu, BleMtuChangedCallback callback) {
        // No MTU range check is made here, unlike FastBle, whose setMtu fails at once for an MTU
        // above 512 or below 23. A null callback is not rejected here either, where FastBle throws
        // IllegalArgumentException, and the same holds for notify, indicate, write and readRssi.
        BleBluetooth bluetooth = connected(bleDevice);
        if (bluetooth == null) {
            post(generation, () -> callback.onSetMTUFailure(notConnected()));
            return;
        }
        bluetooth.setMtu(mtu, callback);
    }

    public void notify(BleDevice bleDevice, String serviceUuid, String notifyUuid, BleNotifyCallback callback) {
        BleBluetooth bluetooth = connected(bleDevice);
        if (bluetooth == null) {
            post(generation, () -> callback.onNotifyFailure(notConnected()));
            return;
        }
        bluetooth.notify(serviceUuid, notifyUuid, callback);
    }

    public void indicate(BleDevice bleDevice, String serviceUuid, String indicateUuid, BleIndicateCallback callback) {
        BleBluetooth bluetooth = connected(bleDevice);
        if (bluetooth == null) {
            post(generation, () -> callback.onIndicateFailure(notConnected()));
            return;
        }
        bluetooth.indicate(serviceUuid, indicateUuid, callback);
    }

    public boolean stopNotify(BleDevice bleDevice, String serviceUuid, String notifyUuid) {
        BleBluetooth bluetooth = connected(bleDevice);
        return bluetooth != null && bluetooth.stopSubscribe(serviceUuid, notifyUuid, false);
    }

    public boolean stopIndicate(BleDevice bleDevice, String serviceUuid, String indicateUuid) {
        BleBluetooth bluetooth = connected(bleDevice);
        return bluetooth != null && bluetooth.stopSubscribe(serviceUuid, indicateUuid, true);
    }

    /** Writes data in chunks of the split write size; the callback hears of each chunk. */
    public void write(BleDevice bleDevice, String serviceUuid, String writeUuid, byte[] data, BleWriteCallback callback) {
        // Null data is not refused here, whereas FastBle's write reports a failure at once for
        // null data.
        BleBluetooth bluetooth = connected(bleDevice);
        if (bluetooth == null) {
            post(generation, () -> callback.onWriteFailure(notConnected()));
            return;
        }
        bluetooth.write(serviceUuid, writeUuid, data, callback);
    }

    public void readRssi(BleDevice bleDevice, BleRssiCallback callback) {
        BleBluetooth bluetooth = connected(bleDevice);
        if (bluetooth == null) {
            post(generation, () -> callback.onRssiFailure(notConnected()));
            return;
        }
        bluetooth.readRssi(callback);
    }

    private static BleException notConnected() {
        return new BleException(BleException.ERROR_CODE_OTHER, "This device is not connected");
    }
}
