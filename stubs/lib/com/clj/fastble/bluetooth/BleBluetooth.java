// Stand-in for FastBle's BleBluetooth (com.clj.fastble): one device's GATT link (connect, MTU, notify/indicate, chunked write, RSSI, disconnect) over android.bluetooth.
package com.clj.fastble.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleIndicateCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleRssiCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Every BluetoothGattCallback event is posted to the main looper and handled there, so the app's
 * callbacks run on the main thread in the order the stack reported. The link counts as connected
 * once services are discovered; connect, MTU, subscribe, write and RSSI each fail with a
 * BleException when the stack gives no answer within BleManager's connect or operate timeout.
 */
public class BleBluetooth {

    /** Client Characteristic Configuration descriptor: notify/indicate are switched on by writing it. */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private enum State { CONNECTING, CONNECTED, DISCONNECTING, CLOSED }

    private final BleManager manager;
    private final int generation;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BleDevice bleDevice;
    private BleGattCallback gattCallback;
    private BluetoothGatt gatt;
    private State state = State.CONNECTING;

    private final Map<UUID, BleNotifyCallback> notifyCallbacks = new HashMap<>();
    private final Map<UUID, BleIndicateCallback> indicateCallbacks = new HashMap<>();
    private final Map<UUID, SubscribeOp> pendingSubscribes = new HashMap<>();
    private final ArrayDeque<WriteJob> writeQueue = new ArrayDeque<>();
    private BleMtuChangedCallback mtuCallback;
    private BleRssiCallback rssiCallback;

    private final Runnable connectTimeout = () -> {
        if (state == State.CONNECTING) {
            failConnect(new BleException(BleException.ERROR_CODE_TIMEOUT, "connect time out"));
        }
    };

    private final Runnable mtuTimeout = () -> {
        BleMtuChangedCallback cb = mtuCallback;
        mtuCallback = null;
        if (cb != null) {
            cb.onSetMTUFailure(new BleException(BleException.ERROR_CODE_TIMEOUT, "set mtu time out"));
        }
    };

    private final Runnable rssiTimeout = () -> {
        BleRssiCallback cb = rssiCallback;
        rssiCallback = null;
        if (cb != null) {
            cb.onRssiFailure(new BleException(BleException.ERROR_CODE_TIMEOUT, "read rssi time out"));
        }
    };

    private final Runnable writeTimeout = () -> {
        WriteJob job = writeQueue.peek();
        if (job != null && job.inFlight) {
            job.inFlight = false;
            failWrite(job, new BleException(BleException.ERROR_CODE_TIMEOUT, "write time out"));
        }
    };

    public BleBluetooth(BleManager manager, BleDevice bleDevice, BleGattCallback callback, int generation) {
        this.manager = manager;
        this.bleDevice = bleDevice;
        this.gattCallback = callback;
        this.generation = generation;
    }

    public BleDevice getDevice() {
        return bleDevice;
    }

    public boolean isConnected() {
        return state == State.CONNECTED;
    }

    /** Runs on the main looper unless BleManager.destroy came in between. */
    private void post(Runnable r) {
        manager.post(generation, r);
    }

    // ------------------------------------------------------------------ connection

    public void connect(Context context, boolean autoConnect, long timeoutMillis) {
        BleGattCallback cb = gattCallback;
        post(() -> {
            if (cb != null) {
                cb.onStartConnect();
            }
        });
        handler.postDelayed(connectTimeout, timeoutMillis);
        BluetoothDevice device = bleDevice.getDevice();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                gatt = device.connectGatt(context, autoConnect, coreCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                gatt = device.connectGatt(context, autoConnect, coreCallback);
            }
        } catch (SecurityException e) {
            gatt = null;
        }
        if (gatt == null) {
            failConnect(new BleException(BleException.ERROR_CODE_OTHER, "connectGatt failed"));
        }
    }

    /**
     * connect was called again for this device: a running attempt now reports to callback, and a
     * live link reports onConnectSuccess to it again.
     */
    public void reuse(BleDevice device, BleGattCallback callback) {
        bleDevice = device;
        gattCallback = callback;
        post(() -> {
            if (callback == null || gattCallback != callback) {
                return;
            }
            callback.onStartConnect();
            if (state == State.CONNECTED) {
                callback.onConnectSuccess(bleDevice, gatt, BluetoothGatt.GATT_SUCCESS);
            }
        });
    }

    public void removeConnectGattCallback() {
        gattCallback = null;
    }

    /** Asked for by the app: a live link reports onDisConnected(true, ...) when it is down; an attempt just stops. */
    public void disconnect() {
        if (state == State.CONNECTING) {
            handler.removeCallbacks(connectTimeout);
            state = State.CLOSED;
            closeGatt();
        } else if (state == State.CONNECTED) {
            state = State.DISCONNECTING;
            dropOperations();
            gatt.disconnect();
        }
    }

    /** Closes the link without reporting anything (BleManager.destroy). */
    public void destroy() {
        gattCallback = null;
        handler.removeCallbacks(connectTimeout);
        dropOperations();
        if (state != State.CLOSED) {
            state = State.CLOSED;
            closeGatt();
        }
    }

    private void closeGatt() {
        if (gatt == null) {
            return;
        }
        try {
            gatt.disconnect();
            gatt.close();
        } catch (SecurityException ignored) {
        }
    }

    /**
     * Every failed attempt ends here with a single onConnectFail, whether the cause is
     * connectGatt, the stack's report or the timeout. This stub never tries again, unlike FastBle,
     * whose BleBluetooth retries a failed connect up to BleManager's reconnect count before
     * reporting failure.
     */
    private void failConnect(BleException e) {
        handler.removeCallbacks(connectTimeout);
        state = State.CLOSED;
        closeGatt();
        manager.removeBleBluetooth(this);
        BleGattCallback cb = gattCallback;
        post(() -> {
            if (cb != null) {
                cb.onConnectFail(bleDevice, e);
            }
        });
    }

    private void dropOperations() {
        handler.removeCallbacks(mtuTimeout);
        handler.removeCallbacks(rssiTimeout);
        handler.removeCallbacks(writeTimeout);
        for (SubscribeOp op : pendingSubscribes.values()) {
            handler.removeCallbacks(op.timeout);
        }
        pendingSubscribes.clear();
        notifyCallbacks.clear();
        indicateCallbacks.clear();
        writeQueue.clear();
        mtuCallback = null;
        rssiCallback = null;
    }

    private void onConnectionState(BluetoothGatt g, int status, int newState) {
        switch (state) {
            case CONNECTING:
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    if (!g.discoverServices()) {
                        failConnect(new BleException(BleException.ERROR_CODE_GATT, "discover services failed"));
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                    failConnect(new BleException(BleException.ERROR_CODE_GATT, "connect failed, gatt status " + status));
                }
                break;
            case CONNECTED:
            case DISCONNECTING:
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    boolean active = state == State.DISCONNECTING;
                    state = State.CLOSED;
                    dropOperations();
                    g.close();
                    manager.removeBleBluetooth(this);
                    BleGattCallback cb = gattCallback;
                    if (cb != null) {
                        cb.onDisConnected(active, bleDevice, g, status);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void onServicesDiscovered(BluetoothGatt g, int status) {
        if (state != State.CONNECTING) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            failConnect(new BleException(BleException.ERROR_CODE_GATT, "discover services failed, gatt status " + status));
            return;
        }
        handler.removeCallbacks(connectTimeout);
        state = State.CONNECTED;
        BleGattCallback cb = gattCallback;
        if (cb != null) {
            cb.onConnectSuccess(bleDevice, g, status);
        }
    }

    // ------------------------------------------------------------------ MTU and RSSI

    public void setMtu(int mtu, BleMtuChangedCallback callback) {
        handler.removeCallbacks(mtuTimeout);
        mtuCallback = callback;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || !gatt.requestMtu(mtu)) {
            mtuCallback = null;
            post(() -> callback.onSetMTUFailure(new BleException(BleException.ERROR_CODE_OTHER, "gatt requestMtu failed")));
            return;
        }
        handler.postDelayed(mtuTimeout, manager.getOperateTimeout());
    }

    private void onMtuChanged(int mtu, int status) {
        handler.removeCallbacks(mtuTimeout);
        BleMtuChangedCallback cb = mtuCallback;
        mtuCallback = null;
        if (cb == null) {
            return;
        }
        if (status == BluetoothGatt.GATT_SUCCESS) {
            cb.onMtuChanged(mtu);
        } else {
            cb.onSetMTUFailure(new BleException(BleException.ERROR_CODE_GATT, "set mtu failed, gatt status " + status));
        }
    }

    public void readRssi(BleRssiCallback callback) {
        handler.removeCallbacks(rssiTimeout);
        rssiCallback = callback;
        if (!gatt.readRemoteRssi()) {
            rssiCallback = null;
            post(() -> callback.onRssiFailure(new BleException(BleException.ERROR_CODE_OTHER, "gatt readRemoteRssi failed")));
            return;
        }
        handler.postDelayed(rssiTimeout, manager.getOperateTimeout());
    }

    private void onRssiRead(int rssi, int status) {
        handler.removeCallbacks(rssiTimeout);
        BleRssiCallback cb = rssiCallback;
        rssiCallback = null;
        if (cb == null) {
            return;
        }
        if (status == BluetoothGatt.GATT_SUCCESS) {
            bleDevice.setRssi(rssi);
            cb.onRssiSuccess(rssi);
        } else {
            cb.onRssiFailure(new BleException(BleException.ERROR_CODE_GATT, "read rssi failed, gatt status " + status));
        }
    }

    // ------------------------------------------------------------------ notify / indicate

    public void notify(String serviceUuid, String characteristicUuid, BleNotifyCallback callback) {
        subscribe(serviceUuid, characteristicUuid, new SubscribeOp(callback, null));
    }

    public void indicate(String serviceUuid, String characteristicUuid, BleIndicateCallback callback) {
        subscribe(serviceUuid, characteristicUuid, new SubscribeOp(null, callback));
    }

    /**
     * Enables the characteristic locally, then writes the notify or indicate value to its CCCD;
     * success is reported when that write is confirmed (at once when the characteristic has no CCCD).
     */
    private void subscribe(String serviceUuid, String characteristicUuid, SubscribeOp op) {
        BluetoothGattCharacteristic ch = findCharacteristic(serviceUuid, characteristicUuid);
        int property = op.isIndicate() ? BluetoothGattCharacteristic.PROPERTY_INDICATE : BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        if (ch == null || (ch.getProperties() & property) == 0) {
            post(() -> op.fail(new BleException(BleException.ERROR_CODE_OTHER, "this characteristic not support " + (op.isIndicate() ? "indicate" : "notify"))));
            return;
        }
        UUID uuid = ch.getUuid();
        SubscribeOp old = pendingSubscribes.remove(uuid);
        if (old != null) {
            handler.removeCallbacks(old.timeout);
        }
        if (!gatt.setCharacteristicNotification(ch, true)) {
            post(() -> op.fail(new BleException(BleException.ERROR_CODE_OTHER, "gatt setCharacteristicNotification failed")));
            return;
        }
        if (op.isIndicate()) {
            notifyCallbacks.remove(uuid);
            indicateCallbacks.put(uuid, op.indicateCallback);
        } else {
            indicateCallbacks.remove(uuid);
            notifyCallbacks.put(uuid, op.notifyCallback);
        }
        BluetoothGattDescriptor descriptor = ch.getDescriptor(CCCD);
        if (descriptor == null) {
            post(op::succeed);
            return;
        }
        op.timeout = () -> {
            if (pendingSubscribes.get(uuid) == op) {
                pendingSubscribes.remove(uuid);
                unregister(uuid, op);
                op.fail(new BleException(BleException.ERROR_CODE_TIMEOUT, "write descriptor time out"));
            }
        };
        pendingSubscribes.put(uuid, op);
        handler.postDelayed(op.timeout, manager.getOperateTimeout());
        byte[] value = op.isIndicate() ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        if (!writeDescriptor(descriptor, value)) {
            pendingSubscribes.remove(uuid);
            handler.removeCallbacks(op.timeout);
            unregister(uuid, op);
            post(() -> op.fail(new BleException(BleException.ERROR_CODE_OTHER, "gatt writeDescriptor failed")));
        }
    }

    private void unregister(UUID uuid, SubscribeOp op) {
        if (op.isIndicate()) {
            indicateCallbacks.remove(uuid);
        } else {
            notifyCallbacks.remove(uuid);
        }
    }

    /** Disables the characteristic locally and writes the disable value to its CCCD; false when that is refused. */
    public boolean stopSubscribe(String serviceUuid, String characteristicUuid, boolean indicate) {
        BluetoothGattCharacteristic ch = findCharacteristic(serviceUuid, characteristicUuid);
        if (ch == null) {
            return false;
        }
        UUID uuid = ch.getUuid();
        if (indicate) {
            indicateCallbacks.remove(uuid);
        } else {
            notifyCallbacks.remove(uuid);
        }
        SubscribeOp pending = pendingSubscribes.remove(uuid);
        if (pending != null) {
            handler.removeCallbacks(pending.timeout);
        }
        boolean ok = gatt.setCharacteristicNotification(ch, false);
        BluetoothGattDescriptor descriptor = ch.getDescriptor(CCCD);
        if (descriptor != null) {
            ok &= writeDescriptor(descriptor, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        return ok;
    }

    private void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status) {
        if (!CCCD.equals(descriptor.getUuid()) || descriptor.getCharacteristic() == null) {
            return;
        }
        UUID uuid = descriptor.getCharacteristic().getUuid();
        SubscribeOp op = pendingSubscribes.remove(uuid);
        if (op == null) {
            return;
        }
        handler.removeCallbacks(op.timeout);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            op.succeed();
        } else {
            unregister(uuid, op);
            op.fail(new BleException(BleException.ERROR_CODE_GATT, "write descriptor failed, gatt status " + status));
        }
    }

    private void onCharacteristicChanged(UUID uuid, byte[] value) {
        BleNotifyCallback n = notifyCallbacks.get(uuid);
        if (n != null) {
            n.onCharacteristicChanged(value);
        }
        BleIndicateCallback i = indicateCallbacks.get(uuid);
        if (i != null) {
            i.onCharacteristicChanged(value);
        }
    }

    // ------------------------------------------------------------------ write

    /**
     * Splits data into chunks of BleManager's split write size and writes them one after the
     * other, each after the stack confirmed the one before. Writes asked for meanwhile wait their
     * turn.
     */
    public void write(String serviceUuid, String characteristicUuid, byte[] data, BleWriteCallback callback) {
        if (data == null || data.length == 0) {
            post(() -> callback.onWriteFailure(new BleException(BleException.ERROR_CODE_OTHER, "the data to be written is empty")));
            return;
        }
        BluetoothGattCharacteristic ch = findCharacteristic(serviceUuid, characteristicUuid);
        int writable = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        if (ch == null || (ch.getProperties() & writable) == 0) {
            post(() -> callback.onWriteFailure(new BleException(BleException.ERROR_CODE_OTHER, "this characteristic not support write")));
            return;
        }
        int size = manager.getSplitWriteNum();
        List<byte[]> chunks = new ArrayList<>();
        for (int from = 0; from < data.length; from += size) {
            byte[] chunk = new byte[Math.min(size, data.length - from)];
            System.arraycopy(data, from, chunk, 0, chunk.length);
            chunks.add(chunk);
        }
        WriteJob job = new WriteJob(ch, chunks, callback);
        writeQueue.add(job);
        if (writeQueue.peek() == job) {
            writeNextChunk();
        }
    }

    private void writeNextChunk() {
        WriteJob job = writeQueue.peek();
        if (job == null || job.inFlight) {
            return;
        }
        byte[] chunk = job.chunks.get(job.index);
        job.inFlight = true;
        handler.postDelayed(writeTimeout, manager.getOperateTimeout());
        boolean started;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            started = gatt.writeCharacteristic(job.characteristic, chunk, job.characteristic.getWriteType()) == 0;
        } else {
            job.characteristic.setValue(chunk);
            started = gatt.writeCharacteristic(job.characteristic);
        }
        if (!started) {
            handler.removeCallbacks(writeTimeout);
            job.inFlight = false;
            writeQueue.remove(job);
            post(() -> job.callback.onWriteFailure(new BleException(BleException.ERROR_CODE_OTHER, "gatt writeCharacteristic failed")));
            writeNextChunk();
        }
    }

    private void onCharacteristicWrite(UUID uuid, int status) {
        WriteJob job = writeQueue.peek();
        if (job == null || !job.inFlight || !job.characteristic.getUuid().equals(uuid)) {
            return;
        }
        handler.removeCallbacks(writeTimeout);
        job.inFlight = false;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            failWrite(job, new BleException(BleException.ERROR_CODE_GATT, "write failed, gatt status " + status));
            return;
        }
        byte[] chunk = job.chunks.get(job.index);
        job.index++;
        if (job.index == job.chunks.size()) {
            writeQueue.poll();
        }
        job.callback.onWriteSuccess(job.index, job.chunks.size(), chunk);
        writeNextChunk();
    }

    private void failWrite(WriteJob job, BleException e) {
        writeQueue.remove(job);
        job.callback.onWriteFailure(e);
        writeNextChunk();
    }

    // ------------------------------------------------------------------ helpers

    private BluetoothGattCharacteristic findCharacteristic(String serviceUuid, String characteristicUuid) {
        if (gatt == null || serviceUuid == null || characteristicUuid == null) {
            return null;
        }
        try {
            BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
            return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private boolean writeDescriptor(BluetoothGattDescriptor descriptor, byte[] value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return gatt.writeDescriptor(descriptor, value) == 0;
        }
        descriptor.setValue(value);
        return gatt.writeDescriptor(descriptor);
    }

    private static final class SubscribeOp {
        final BleNotifyCallback notifyCallback;
        final BleIndicateCallback indicateCallback;
        Runnable timeout;

        SubscribeOp(BleNotifyCallback notifyCallback, BleIndicateCallback indicateCallback) {
            this.notifyCallback = notifyCallback;
            this.indicateCallback = indicateCallback;
        }

        boolean isIndicate() {
            return indicateCallback != null;
        }

        void succeed() {
            if (isIndicate()) {
                indicateCallback.onIndicateSuccess();
            } else {
                notifyCallback.onNotifySuccess();
            }
        }

        void fail(BleException e) {
            if (isIndicate()) {
                indicateCallback.onIndicateFailure(e);
            } else {
                notifyCallback.onNotifyFailure(e);
            }
        }
    }

    private static final class WriteJob {
        final BluetoothGattCharacteristic characteristic;
        final List<byte[]> chunks;
        final BleWriteCallback callback;
        int index;
        boolean inFlight;

        WriteJob(BluetoothGattCharacteristic characteristic, List<byte[]> chunks, BleWriteCallback callback) {
            this.characteristic = characteristic;
            this.chunks = chunks;
            this.callback = callback;
        }
    }

    /** The stack's callbacks, on its own thread: each is handed to the main looper. */
    private final BluetoothGattCallback coreCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            post(() -> onConnectionState(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            post(() -> BleBluetooth.this.onServicesDiscovered(g, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            post(() -> BleBluetooth.this.onMtuChanged(mtu, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            post(() -> onRssiRead(rssi, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            post(() -> BleBluetooth.this.onDescriptorWrite(descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            UUID uuid = characteristic.getUuid();
            post(() -> BleBluetooth.this.onCharacteristicWrite(uuid, status));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            UUID uuid = characteristic.getUuid();
            byte[] copy = value == null ? new byte[0] : value.clone();
            post(() -> BleBluetooth.this.onCharacteristicChanged(uuid, copy));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            UUID uuid = characteristic.getUuid();
            byte[] copy = value.clone();
            post(() -> BleBluetooth.this.onCharacteristicChanged(uuid, copy));
        }
    };
}
