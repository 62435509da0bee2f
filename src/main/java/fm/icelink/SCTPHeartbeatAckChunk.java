package fm.icelink;

/**
 * A HEARTBEAT ACK chunk (RFC 4960 3.3.6): echoes the Heartbeat Info of a HEARTBEAT.
 */
class SCTPHeartbeatAckChunk extends SCTPHeartbeatChunk {

    public SCTPHeartbeatAckChunk(byte[] heartbeatInfo) {
        super(heartbeatInfo);
        // The super constructor sets the HEARTBEAT type. Replacing it here sends the same layout
        // as a HEARTBEAT ACK.
        _type = SCTPChunkType.getHeartbeatAck();
    }

    public static SCTPHeartbeatAckChunk parseBytes(byte[] value) throws Exception {
        return new SCTPHeartbeatAckChunk(parseHeartbeatInfo(value));
    }
}
