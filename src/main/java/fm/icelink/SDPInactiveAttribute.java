package fm.icelink;

/**
 * "a=inactive": The stream neither sends nor receives (RFC 4566).
 */
class SDPInactiveAttribute extends SDPAttribute {
    SDPInactiveAttribute() {
        // The attribute carries no value; the name alone states the direction.
        super("inactive");
    }
}
