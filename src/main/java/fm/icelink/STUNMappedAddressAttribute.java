/*
 * Holds the reflexive address in plain, non-XOR form; the base class encodes and decodes the
 * address and port.
 */
package fm.icelink;

/**
 * A MAPPED-ADDRESS attribute, the reflexive address in its plain form (RFC 5389 section 15.1).
 */
class STUNMappedAddressAttribute extends STUNAddressAttribute {

    public static STUNMappedAddressAttribute fromValueBytes(final byte[] valueBytes) throws Exception {
        // The null address and port 0 only fill the object until readValueBytes overwrites them;
        // no transaction id is passed, so nothing is XORed.
        STUNMappedAddressAttribute attribute = new STUNMappedAddressAttribute(null, 0);
        attribute.readValueBytes(valueBytes);
        return attribute;
    }

    public STUNMappedAddressAttribute(final String ipAddress, final int port) {
        super(ipAddress, port, null);
    }

    public String toString() {
        return toString("MAPPED-ADDRESS");
    }
}
