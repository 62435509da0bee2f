package fm.icelink;

/**
 * An XOR-RELAYED-ADDRESS attribute, the address the TURN server allocated (RFC 5766 section 14.5).
 */
class STUNXorRelayedAddressAttribute extends STUNAddressAttribute {

    /**
     * Reads the attribute; the transaction id undoes the XOR.
     */
    public static STUNXorRelayedAddressAttribute fromValueBytes(final byte[] valueBytes, final byte[] transactionId) throws Exception {
        // The transaction id is set before readValueBytes because undoing the XOR needs it. The
        // address and port come from the bytes.
        STUNXorRelayedAddressAttribute attribute = new STUNXorRelayedAddressAttribute(null, 0, transactionId);
        attribute.readValueBytes(valueBytes);
        return attribute;
    }

    /**
     * @param transactionId The transaction id of the message that carries this attribute.
     */
    public STUNXorRelayedAddressAttribute(final String ipAddress, final int port, final byte[] transactionId) {
        super(ipAddress, port, transactionId);
    }

    public String toString() {
        return toString("XOR-RELAYED-ADDRESS");
    }
}
