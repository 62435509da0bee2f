package fm.icelink;

/**
 * "a=ice-ufrag:ufrag" (RFC 5245, section 15.4): the ICE username fragment.
 */
class SDPIceUfragAttribute extends SDPAttribute {
    private String _ufrag;

    SDPIceUfragAttribute(String ufrag) {
        super("ice-ufrag");
        _ufrag = ufrag;
    }

    String getUfrag() {
        return _ufrag;
    }

    /**
     * A random fragment of 16 letters and digits; RFC 5245 asks for at least 24 bits of
     * randomness and at most 256 ice-chars.
     */
    static String generateUfrag() {
        // Sixteen characters stays above RFC 5245's minimum of four.
        return fm.LockedRandomizer.randomString(16);
    }

    @Override
    String getValue() {
        return _ufrag;
    }
}
