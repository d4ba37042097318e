// Stand-in for FastBle's BleScanRuleConfig (com.clj.fastble): the rule BleManager.scan filters by, and the autoConnect flag BleManager.connect uses.
package com.clj.fastble.scan;

public class BleScanRuleConfig {

    private String[] deviceNames;
    private boolean fuzzyName;
    private boolean autoConnect;
    private long scanTimeOut = 10000;
    private boolean autoFilterSameDevice = true;

    public String[] getDeviceNames() {
        return deviceNames;
    }

    public boolean isFuzzyName() {
        return fuzzyName;
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }

    /** Milliseconds until a scan stops by itself; 0 or less scans until cancelScan. */
    public long getScanTimeOut() {
        return scanTimeOut;
    }

    public boolean isAutoFilterSameDevice() {
        return autoFilterSameDevice;
    }

    public static class Builder {

        private final BleScanRuleConfig config = new BleScanRuleConfig();

        /**
         * Only devices with one of these names are reported; fuzzy means the name contains one of
         * them, otherwise it must equal one. No names reports every device.
         */
        public Builder setDeviceName(boolean fuzzy, String... names) {
            config.fuzzyName = fuzzy;
            config.deviceNames = names;
            return this;
        }

        /** Passed as autoConnect to BluetoothDevice.connectGatt by BleManager.connect. */
        public Builder setAutoConnect(boolean autoConnect) {
            config.autoConnect = autoConnect;
            return this;
        }

        public Builder setScanTimeOut(long timeOut) {
            config.scanTimeOut = timeOut;
            return this;
        }

        /**
         * True (the default) reports each device once a scan; false reports every advertisement,
         * so a device whose advertised data changes is seen again.
         */
        public Builder setAutoFilterSameDevice(boolean filter) {
            config.autoFilterSameDevice = filter;
            return this;
        }

        public BleScanRuleConfig build() {
            return config;
        }
    }
}
