/*
 * Wraps the token bytes unchanged: fromValueBytes, the constructor, getToken and getValueBytes all
 * pass along the same array reference, with no length check on it.
 */
package fm.icelink;

import fm.BitAssistant;

/**
 * A RESERVATION-TOKEN attribute (RFC 5766 section 14.9): 8 bytes naming a reserved relayed port.
 */
class STUNReservationTokenAttribute extends STUNAttribute {

    public static STUNReservationTokenAttribute fromValueBytes(final byte[] valueBytes) {
        return new STUNReservationTokenAttribute(valueBytes);
    }

    private byte[] _token;

    public byte[] getToken() {
        return _token;
    }

    byte[] getValueBytes() {
        return _token;
    }

    /**
     * The array is stored as given, so later changes by the caller show in the encoded value.
     */
    public STUNReservationTokenAttribute(final byte[] token) {
        _token = token;
    }

    public String toString() {
        return fm.StringExtensions.format("RESERVATION-TOKEN {0}", BitAssistant.getHexString(getToken()));
    }
}
