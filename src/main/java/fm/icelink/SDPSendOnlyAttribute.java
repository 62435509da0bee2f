package fm.icelink;

/**
 * "a=sendonly": The stream only sends (RFC 4566).
 */
class SDPSendOnlyAttribute extends SDPAttribute {
    SDPSendOnlyAttribute() {
        // Only one direction attribute, such as sendonly or sendrecv, belongs on a media section.
        super("sendonly");
    }
}
