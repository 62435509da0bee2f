package fm.icelink;

/**
 * The values of the setup attribute (RFC 4145, section 4): which side opens the DTLS connection.
 */
class SDPSetup {
    /**
     * actpass: the offerer lets the answerer pick active or passive.
     */
    static String getActPass() {
        return "actpass";
    }

    static String getActive() {
        return "active";
    }

    static String getPassive() {
        return "passive";
    }
}
