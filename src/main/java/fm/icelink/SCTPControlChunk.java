package fm.icelink;

import fm.ManagedThread;
import fm.SingleAction;

/**
 * A chunk other than DATA. Carries whether it may share a packet with DATA and SACK chunks
 * (RFC 4960 6.10: INIT and INIT ACK may not) and the retransmission loop that ICESctpManager
 * starts once the chunk is sent.
 */
abstract class SCTPControlChunk extends SCTPChunk {

    /**
     * True by default; SCTPInitChunk sets it false for INIT and INIT ACK.
     */
    protected boolean _canBundleWithDataAndSACKChunks = true;
    private SingleAction<ManagedThread> _timeoutTimerThread;

    public boolean getCanBundleWithDataAndSACKChunks() {
        return _canBundleWithDataAndSACKChunks;
    }

    /**
     * Run on a background thread after the packet holding this chunk is sent; null for none.
     */
    public SingleAction<ManagedThread> getTimeoutTimerThread() {
        return _timeoutTimerThread;
    }

    public void setTimeoutTimerThread(SingleAction<ManagedThread> value) {
        _timeoutTimerThread = value;
    }
}
