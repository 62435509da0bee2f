package fm.icelink;

/**
 * A COOKIE ACK chunk (RFC 4960 3.3.12): no value.
 */
class SCTPCookieAckChunk extends SCTPControlChunk {

    public SCTPCookieAckChunk() {
        _type = SCTPChunkType.getCookieAck();
    }

    @Override
    public byte[] getBytes() {
        // An empty value gives a 4-byte chunk with length 4.
        return getBytes(0, new byte[0]);
    }
}
