package fm.icelink.webrtc;

import fm.icelink.RTPPacket;
import fm.icelink.StreamFormat;

/**
 * An RTP packet to send held back to emulate network delay, with its format and the time it may
 * be sent.
 */
class RemoteRenderDelayedPacket {
    private RTPPacket _packet;
    private StreamFormat _format;
    private long _readyTicks;

    /**
     * @param readyTicks When the packet may be sent, in ticks (100 ns).
     */
    public RemoteRenderDelayedPacket(RTPPacket packet, StreamFormat format, long readyTicks) {
        _packet = packet;
        _format = format;
        // Ticks are 100 ns: a 20 ms delay adds 200000.
        _readyTicks = readyTicks;
    }

    public RTPPacket getPacket() {
        return _packet;
    }

    public StreamFormat getFormat() {
        return _format;
    }

    /** Whether the delay is over at the given time, in ticks. */
    public boolean isReady(long nowTicks) {
        // Uses >=, so zero delay sends at once.
        return nowTicks >= _readyTicks;
    }
}
