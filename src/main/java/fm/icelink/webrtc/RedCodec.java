package fm.icelink.webrtc;

import fm.icelink.RTCPPacket;
import fm.icelink.RTPPacket;

/**
 * The RED format (RFC 2198) of a video stream, offered so the peer can send FEC. It carries no
 * media itself: RED packets are built by FecProducer and opened by FecReceiver.
 */
class RedCodec extends VideoCodec {
    public RedCodec() {
    }

    /** Nothing to encode; returns null. */
    @Override
    public byte[] encode(VideoBuffer buffer) {
        return null;
    }

    /** Nothing to decode; returns null. */
    @Override
    public VideoBuffer decode(byte[] decodableUnit) {
        return null;
    }

    /**
     * Returns null, not an empty array, so a caller has to check before iterating.
     */
    @Override
    public RTPPacket[] packetize(byte[] encodedFrame) {
        return null;
    }

    @Override
    public byte[] depacketize(RTPPacket packet) {
        return null;
    }

    @Override
    public boolean decoderNeedsKeyFrame() {
        // False always, since this codec decodes nothing and never needs a key frame.
        return false;
    }

    @Override
    public void processRTCP(RTCPPacket[] packets) {
    }

    @Override
    public void destroy() {
    }
}
