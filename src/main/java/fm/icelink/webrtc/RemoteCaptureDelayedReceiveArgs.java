package fm.icelink.webrtc;

import fm.icelink.LinkReceiveRTPArgs;

/**
 * A received RTP packet held back to emulate network delay, with the time it may be processed.
 */
class RemoteCaptureDelayedReceiveArgs {
    private LinkReceiveRTPArgs _receiveArgs;
    private long _readyTicks;

    /**
     * @param readyTicks When the packet may be processed, in ticks (100 ns).
     */
    public RemoteCaptureDelayedReceiveArgs(LinkReceiveRTPArgs receiveArgs, long readyTicks) {
        _receiveArgs = receiveArgs;
        // Ticks are 100 ns, so 1 ms is 10000 ticks. A 50 ms delay is now plus 500000.
        _readyTicks = readyTicks;
    }

    public LinkReceiveRTPArgs getReceiveArgs() {
        return _receiveArgs;
    }

    /** Whether the delay is over at the given time, in ticks. */
    public boolean isReady(long nowTicks) {
        // Uses >=, so a packet with zero delay is ready at once.
        return nowTicks >= _readyTicks;
    }
}
