// Stand-in for FastBle's BleDevice (com.clj.fastble): a remote device as a scan saw it, with the name, mac and connectState the app sets, Parcelable and JSON-able.
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class BleDevice implements Parcelable {

    private BluetoothDevice mDevice;
    private byte[] mScanRecord;
    private int mRssi;
    private long mTimestampNanos;
    private String mName;
    private String mMac;
    /** Kept for the app: 0 not connected, 1 connecting, 2 connected. BleManager does not set it. */
    private int connectState;

    public BleDevice(BluetoothDevice device, int rssi, byte[] scanRecord, long timestampNanos) {
        mDevice = device;
        mRssi = rssi;
        mScanRecord = scanRecord;
        mTimestampNanos = timestampNanos;
    }

    protected BleDevice(Parcel in) {
        mDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
        mScanRecord = in.createByteArray();
        mRssi = in.readInt();
        mTimestampNanos = in.readLong();
        mName = in.readString();
        mMac = in.readString();
        connectState = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mDevice, flags);
        dest.writeByteArray(mScanRecord);
        dest.writeInt(mRssi);
        dest.writeLong(mTimestampNanos);
        dest.writeString(mName);
        dest.writeString(mMac);
        dest.writeInt(connectState);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BleDevice> CREATOR = new Creator<BleDevice>() {
        @Override
        public BleDevice createFromParcel(Parcel in) {
            return new BleDevice(in);
        }

        @Override
        public BleDevice[] newArray(int size) {
            return new BleDevice[size];
        }
    };

    /** The name set with setName, else the one the system knows for the device (null when unknown or not permitted). */
    public String getName() {
        if (mName != null || mDevice == null) {
            return mName;
        }
        try {
            return mDevice.getName();
        } catch (SecurityException e) {
            return null;
        }
    }

    public void setName(String name) {
        mName = name;
    }

    /** The mac set with setMac, else the device's address ("AA:BB:CC:DD:EE:FF"). */
    public String getMac() {
        if (mMac != null || mDevice == null) {
            return mMac;
        }
        return mDevice.getAddress();
    }

    public void setMac(String mac) {
        mMac = mac;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    /** The raw advertisement bytes of the scan that found the device; null when built from an address. */
    public byte[] getScanRecord() {
        return mScanRecord;
    }

    public int getRssi() {
        return mRssi;
    }

    public void setRssi(int rssi) {
        mRssi = rssi;
    }

    public int getConnectState() {
        return connectState;
    }

    public void setConnectState(int connectState) {
        this.connectState = connectState;
    }

    /** {"mMac": ..., "mName": ..., "mRssi": ..., "connectState": ...}; a null name or mac is left out. */
    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("mMac", getMac());
            json.put("mName", getName());
            json.put("mRssi", mRssi);
            json.put("connectState", connectState);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
