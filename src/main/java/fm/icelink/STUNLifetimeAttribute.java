/*
 * Carries an allocation lifetime in seconds as a 32-bit value that the message reads and writes
 * through the helpers below.
 */
package fm.icelink;

import fm.BitAssistant;
import fm.IntegerExtensions;

/**
 * A LIFETIME attribute (RFC 5766 section 14.2): seconds until the allocation expires.
 */
class STUNLifetimeAttribute extends STUNAttribute {

    public static STUNLifetimeAttribute fromValueBytes(final byte[] valueBytes) {
        // The first four value bytes are read as a signed int in network order, so a value with
        // the top bit set comes out negative.
        return new STUNLifetimeAttribute(BitAssistant.toIntegerNetwork(valueBytes, 0));
    }

    private int _lifetime;

    /**
     * Gets the lifetime in seconds.
     */
    public int getLifetime() {
        return _lifetime;
    }

    byte[] getValueBytes() {
        // Written as exactly four network-order bytes, so getValueBytes and fromValueBytes
        // round-trip the same int.
        return BitAssistant.getIntegerBytesNetwork(_lifetime);
    }

    public STUNLifetimeAttribute(final int lifetime) {
        _lifetime = lifetime;
    }

    public String toString() {
        return fm.StringExtensions.format("LIFETIME {0}", IntegerExtensions.toString(getLifetime()));
    }
}
