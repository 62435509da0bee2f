/*
 * Holds the alternate server as a plain, non-XOR address attribute; the base class encodes and
 * decodes the address and port.
 */
package fm.icelink;

/**
 * An ALTERNATE-SERVER attribute, the server to try instead (RFC 5389 section 15.11).
 */
class STUNAlternateServerAttribute extends STUNAddressAttribute {

    public static STUNAlternateServerAttribute fromValueBytes(final byte[] valueBytes) throws Exception {
        // The null address and port 0 only fill the object until readValueBytes overwrites them;
        // passing no transaction id keeps the plain encoding.
        STUNAlternateServerAttribute attribute = new STUNAlternateServerAttribute(null, 0);
        attribute.readValueBytes(valueBytes);
        return attribute;
    }

    public STUNAlternateServerAttribute(final String ipAddress, final int port) {
        super(ipAddress, port, null);
    }

    public String toString() {
        return toString("ALTERNATE-SERVER");
    }
}
