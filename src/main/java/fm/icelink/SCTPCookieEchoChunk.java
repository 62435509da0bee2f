package fm.icelink;

/**
 * A COOKIE ECHO chunk (RFC 4960 3.3.11): returns the State Cookie of the INIT ACK unchanged.
 */
class SCTPCookieEchoChunk extends SCTPControlChunk {

    private byte[] _cookieBytes;

    public SCTPCookieEchoChunk(byte[] cookieBytes) {
        _type = SCTPChunkType.getCookieEcho();
        _cookieBytes = cookieBytes;
    }

    public byte[] getCookieBytes() {
        return _cookieBytes;
    }

    @Override
    public byte[] getBytes() {
        // The cookie goes out byte for byte; only padding is added after it.
        return getBytes(0, _cookieBytes);
    }
}
