package fm.icelink;

import fm.BitAssistant;
import fm.IntegerHolder;

/**
 * The State Cookie parameter of an INIT ACK (RFC 4960 3.3.3, type 7). Built from this
 * endpoint's own cookie, or parsed from the peer's INIT ACK, where the cookie is opaque and
 * only its bytes are known.
 */
class SCTPStateCookieChunkParameter extends SCTPTLVParameter {

    private SCTPStateCookie _stateCookie;
    private byte[] _stateCookieBytes;

    public SCTPStateCookieChunkParameter(SCTPStateCookie stateCookie) throws Exception {
        // The cookie is serialized once here; those bytes are what getBytes writes.
        this(stateCookie.getBytes());
        _stateCookie = stateCookie;
    }

    private SCTPStateCookieChunkParameter(byte[] stateCookieBytes) {
        _chunkParameterType = 7;
        _stateCookieBytes = stateCookieBytes;
    }

    /**
     * The cookie this endpoint made; null for a cookie parsed from the peer.
     */
    public SCTPStateCookie getStateCookie() {
        return _stateCookie;
    }

    public byte[] getStateCookieBytes() {
        return _stateCookieBytes;
    }

    @Override
    public byte[] getBytes() {
        return getBytes(_stateCookieBytes);
    }

    public static SCTPStateCookieChunkParameter parseBytes(byte[] value, IntegerHolder offsetPlus) {
        // The length covers the 4-byte header and the cookie but not padding; it is reported so
        // the caller skips the padding itself.
        int length = BitAssistant.toIntegerFromShortNetwork(value, 2);
        offsetPlus.setValue(length);
        return new SCTPStateCookieChunkParameter(BitAssistant.subArray(value, 4, length - 4));
    }
}
