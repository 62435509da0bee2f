package fm.icelink.webrtc;

import fm.icelink.RTPPacket;

/**
 * Base for packetizers/depacketizers (padeps), which split encoded media into RTP packets and
 * take it back out.
 */
public abstract class Padep {
    /**
     * Takes an RTP packet and returns the encoded media it completes, or null.
     */
    public abstract byte[] depacketize(RTPPacket packet);
}
