package fm.icelink;

/**
 * "a=recvonly": The stream only receives (RFC 4566).
 */
class SDPReceiveOnlyAttribute extends SDPAttribute {
    SDPReceiveOnlyAttribute() {
        super("recvonly");
    }
}
