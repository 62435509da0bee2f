/*
 * Carries a 32-bit connection id, stored in a long so that the full unsigned range stays positive.
 */
package fm.icelink;

import fm.BitAssistant;
import fm.LongExtensions;

/**
 * A CONNECTION-ID attribute (RFC 6062 section 6.2.1): 32 bits naming a peer TCP connection.
 */
class STUNConnectionIdAttribute extends STUNAttribute {

    public static STUNConnectionIdAttribute fromValueBytes(final byte[] valueBytes) {
        // The first four value bytes are read as an unsigned 32-bit number, so bytes FF FF FF FF
        // give 4294967295 rather than -1.
        return new STUNConnectionIdAttribute(BitAssistant.toLongFromIntegerNetwork(valueBytes, 0));
    }

    private long _connectionId;

    /**
     * Gets the connection id, 0 to 4294967295.
     */
    public long getConnectionId() {
        return _connectionId;
    }

    byte[] getValueBytes() {
        // Written back as exactly four network-order bytes, the inverse of fromValueBytes.
        return BitAssistant.getIntegerBytesFromLongNetwork(_connectionId);
    }

    public STUNConnectionIdAttribute(final long connectionId) {
        _connectionId = connectionId;
    }

    public String toString() {
        return fm.StringExtensions.format("CONNECTION-ID {0}", LongExtensions.toString(getConnectionId()));
    }
}
