package fm.icelink;

import fm.IntegerExtensions;

/**
 * A REQUESTED-TRANSPORT attribute (RFC 5766 section 14.7): the IP protocol number the relay uses
 * toward peers, then three reserved bytes.
 */
class STUNRequestedTransportAttribute extends STUNAttribute {

    /**
     * Gets the protocol number of UDP, 17.
     */
    public static int getUdpProtocol() {
        return 17;
    }

    public static STUNRequestedTransportAttribute fromValueBytes(final byte[] valueBytes) {
        // The mask keeps protocol numbers above 127 positive. The three reserved bytes are
        // ignored.
        return new STUNRequestedTransportAttribute(valueBytes[0] & 0xff);
    }

    private int _protocol;

    /**
     * Gets the IP protocol number.
     */
    public int getProtocol() {
        return _protocol;
    }

    byte[] getValueBytes() {
        // Only the low byte of the protocol is written. For example, 17 gives bytes 17, 0, 0, 0.
        return new byte[] { (byte)_protocol, 0, 0, 0 };
    }

    public STUNRequestedTransportAttribute(final int protocol) {
        _protocol = protocol;
    }

    public String toString() {
        return fm.StringExtensions.format("REQUESTED-TRANSPORT {0}", IntegerExtensions.toString(getProtocol()));
    }
}
