package fm.icelink;

/**
 * The class of a STUN message (RFC 5389 section 6); the method is given by the message subclass.
 */
enum STUNMessageType {
    Request(0),
    Indication(1),
    SuccessResponse(2),
    ErrorResponse(3);

    private final int bits;

    private STUNMessageType(int bits) {
        this.bits = bits;
    }

    /**
     * The two class bits, C1 C0.
     */
    int getBits() {
        return bits;
    }

    static STUNMessageType fromBits(int bits) {
        // Any int maps to a class by its low two bits. Lookup is by declaration order, not the
        // bits field, so reordering the constants changes decoding.
        return values()[bits & 3];
    }
}
