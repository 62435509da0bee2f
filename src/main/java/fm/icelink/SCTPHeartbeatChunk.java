package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;

/**
 * A HEARTBEAT chunk (RFC 4960 3.3.5): one Heartbeat Info parameter (type 1) whose value only the
 * sender reads; the receiver echoes it in a HEARTBEAT ACK.
 */
class SCTPHeartbeatChunk extends SCTPControlChunk {

    private byte[] _heartbeatInfo;

    SCTPHeartbeatChunk(byte[] heartbeatInfo) {
        _type = SCTPChunkType.getHeartbeat();
        _heartbeatInfo = heartbeatInfo;
    }

    /**
     * The value of the Heartbeat Info parameter.
     */
    public byte[] getHeartbeatInfo() {
        return _heartbeatInfo;
    }

    @Override
    public byte[] getBytes() {
        ByteCollection value = new ByteCollection();
        // Parameter type 1, with length 4 + info, so 8 info bytes give length 12.
        value.addRange(BitAssistant.getShortBytesFromIntegerNetwork(1));
        value.addRange(BitAssistant.getShortBytesFromIntegerNetwork(4 + _heartbeatInfo.length));
        value.addRange(_heartbeatInfo);
        return getBytes(0, value.toArray());
    }

    /**
     * Reads the Heartbeat Info value out of a HEARTBEAT or HEARTBEAT ACK chunk value.
     */
    protected static byte[] parseHeartbeatInfo(byte[] value) throws Exception {
        // Under 4 bytes there is no length field. Using 0 makes the check below reject the value.
        int length = value.length < 4 ? 0 : BitAssistant.toIntegerFromShortNetwork(value, 2);
        // The length must cover its own header and fit in the value; bytes after the parameter are
        // ignored.
        if (length < 4 || length > value.length) {
            throw new Exception("SCTP: malformed Heartbeat Info.");
        }
        return BitAssistant.subArray(value, 4, length - 4);
    }

    public static SCTPHeartbeatChunk parseBytes(byte[] value) throws Exception {
        return new SCTPHeartbeatChunk(parseHeartbeatInfo(value));
    }
}
