// Stand-in for FastBle's BleMtuChangedCallback (com.clj.fastble): result of BleManager.setMtu, on the main thread.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleMtuChangedCallback {

    public abstract void onSetMTUFailure(BleException exception);

    /** The MTU the two sides agreed on, which may be smaller than the one asked for. */
    public abstract void onMtuChanged(int mtu);
}
