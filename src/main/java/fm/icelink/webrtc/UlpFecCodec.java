package fm.icelink.webrtc;

/**
 * The ULP FEC format (RFC 5109) of a video stream, offered so the peer can send FEC. Like the RED
 * format it carries no media itself: FEC packets are built by FecProducer and applied by
 * FecReceiver.
 */
class UlpFecCodec extends RedCodec {
    /**
     * Adds no state or behavior of its own to RedCodec.
     */
    public UlpFecCodec() {
    }
}
