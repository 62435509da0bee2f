package fm.icelink;

/**
 * An XOR-PEER-ADDRESS attribute, the peer address as the TURN server sees it (RFC 5766 section 14.3).
 */
class STUNXorPeerAddressAttribute extends STUNAddressAttribute {

    /**
     * Reads the attribute; the transaction id undoes the XOR.
     */
    public static STUNXorPeerAddressAttribute fromValueBytes(final byte[] valueBytes, final byte[] transactionId) throws Exception {
        // The transaction id is set before readValueBytes because undoing the XOR needs it. The
        // address and port come from the bytes.
        STUNXorPeerAddressAttribute attribute = new STUNXorPeerAddressAttribute(null, 0, transactionId);
        attribute.readValueBytes(valueBytes);
        return attribute;
    }

    /**
     * @param transactionId The transaction id of the message that carries this attribute.
     */
    public STUNXorPeerAddressAttribute(final String ipAddress, final int port, final byte[] transactionId) {
        super(ipAddress, port, transactionId);
    }

    public String toString() {
        return toString("XOR-PEER-ADDRESS");
    }
}
