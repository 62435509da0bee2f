package fm.icelink;

/**
 * An XOR-MAPPED-ADDRESS attribute, the reflexive address of the client (RFC 5389 section 15.2).
 */
class STUNXorMappedAddressAttribute extends STUNAddressAttribute {

    /**
     * Reads the attribute; the transaction id undoes the XOR.
     */
    public static STUNXorMappedAddressAttribute fromValueBytes(final byte[] valueBytes, final byte[] transactionId) throws Exception {
        // The transaction id is set before readValueBytes because undoing the XOR needs it. The
        // address and port come from the bytes.
        STUNXorMappedAddressAttribute attribute = new STUNXorMappedAddressAttribute(null, 0, transactionId);
        attribute.readValueBytes(valueBytes);
        return attribute;
    }

    /**
     * @param transactionId The transaction id of the message that carries this attribute.
     */
    public STUNXorMappedAddressAttribute(final String ipAddress, final int port, final byte[] transactionId) {
        super(ipAddress, port, transactionId);
    }

    public String toString() {
        return toString("XOR-MAPPED-ADDRESS");
    }
}
