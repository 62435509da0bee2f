package fm.icelink;

/**
 * "a=sendrecv": The stream both sends and receives (RFC 4566).
 */
class SDPSendReceiveAttribute extends SDPAttribute {
    SDPSendReceiveAttribute() {
        // With no direction attribute on a media section, RFC 4566 treats it as sendrecv.
        super("sendrecv");
    }
}
