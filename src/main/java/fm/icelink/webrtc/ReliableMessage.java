package fm.icelink.webrtc;

/**
 * A message waiting to be sent on a reliable channel: the SCTP payload protocol identifier and
 * the payload.
 */
class ReliableMessage {
    /**
     * A long because the SCTP PPI is an unsigned 32-bit field and can exceed int's positive range.
     */
    private long _ppi;
    private byte[] _payload;

    public ReliableMessage(long ppi, byte[] payload) {
        _ppi = ppi;
        _payload = payload;
    }

    /**
     * Gets the payload protocol identifier (51 text, 53 binary, 56 empty text, 57 empty binary).
     */
    public long getPPI() {
        return _ppi;
    }

    public byte[] getPayload() {
        return _payload;
    }
}
