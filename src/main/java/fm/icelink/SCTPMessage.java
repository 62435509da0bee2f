package fm.icelink;

/**
 * One user message sent or received over SCTP: its bytes, its payload protocol identifier and
 * whether it may be delivered out of order.
 */
public class SCTPMessage {

    private byte[] _payload;
    private long _payloadType;
    private boolean _unordered;

    /**
     * The payload type starts at 0 and the message is ordered until the setters change them.
     */
    public SCTPMessage(byte[] payload) {
        _payload = payload;
    }

    public byte[] getPayload() {
        return _payload;
    }

    /**
     * The payload protocol identifier (for WebRTC: 50 DCEP, 51 string, 53 binary, 56 and 57
     * empty string and empty binary).
     */
    public long getPayloadType() {
        return _payloadType;
    }

    public void setPayloadType(long value) {
        _payloadType = value;
    }

    public boolean getUnordered() {
        return _unordered;
    }

    public void setUnordered(boolean value) {
        _unordered = value;
    }
}
