package fm.icelink;

/**
 * An EVEN-PORT attribute (RFC 5766 section 14.6): asks for an even relayed port, and with the R
 * bit for the next higher port to be reserved as well.
 */
class STUNEvenPortAttribute extends STUNAttribute {

    public static STUNEvenPortAttribute fromValueBytes(final byte[] valueBytes) {
        // An empty value reads as R clear; only the top bit of the first byte counts.
        return new STUNEvenPortAttribute(valueBytes.length > 0 && (valueBytes[0] & 0x80) != 0);
    }

    /**
     * The R bit: reserve the next higher port too.
     */
    boolean _reserveNextHigher;

    byte[] getValueBytes() {
        // One byte; STUNMessage.write pads it to 4 on the wire.
        return new byte[] { (byte)(_reserveNextHigher ? 0x80 : 0) };
    }

    public STUNEvenPortAttribute(final boolean reserveNextHigher) {
        _reserveNextHigher = reserveNextHigher;
    }

    public String toString() {
        return fm.StringExtensions.format("EVEN-PORT {0}", _reserveNextHigher ? "R" : "");
    }
}
