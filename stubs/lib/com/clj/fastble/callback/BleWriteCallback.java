// Stand-in for FastBle's BleWriteCallback (com.clj.fastble): progress of BleManager.write, one call a written chunk, on the main thread.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleWriteCallback {

    /** Chunk current (1-based) of total was written; justWrite holds its bytes. */
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    /** The write stopped; the chunks after the failed one are not sent. */
    public abstract void onWriteFailure(BleException exception);
}
