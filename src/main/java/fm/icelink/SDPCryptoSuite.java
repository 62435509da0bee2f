package fm.icelink;

/**
 * The SRTP crypto suite names of the crypto attribute (RFC 4568, section 6.2) and how they map to
 * encryption modes.
 */
class SDPCryptoSuite {
    static String getAESCM128HMACSHA180() {
        return "AES_CM_128_HMAC_SHA1_80";
    }

    static String getAESCM128HMACSHA132() {
        return "AES_CM_128_HMAC_SHA1_32";
    }

    static String getNULLHMACSHA180() {
        return "NULL_HMAC_SHA1_80";
    }

    static String getNULLHMACSHA132() {
        return "NULL_HMAC_SHA1_32";
    }

    /**
     * The suite name for a mode, or null for EncryptionMode.Null, which has none.
     */
    static String getCryptoSuite(EncryptionMode mode) {
        // A null mode throws NullPointerException here.
        switch (mode) {
            case Default: return getAESCM128HMACSHA180();
            case Aes128Weak: return getAESCM128HMACSHA132();
            case NullStrong: return getNULLHMACSHA180();
            case NullWeak: return getNULLHMACSHA132();
            // Covers EncryptionMode.Null and any other mode not listed.
            default: return null;
        }
    }

    /**
     * The mode for a suite name, or null for a name not listed here.
     */
    static EncryptionMode getEncryptionMode(String cryptoSuite) {
        // The reverse lookup goes through getCryptoSuite, so both directions always agree. The
        // match is case-sensitive, and a null name gives null.
        for (EncryptionMode mode : EncryptionMode.values()) {
            String name = getCryptoSuite(mode);
            if (name != null && name.equals(cryptoSuite)) {
                return mode;
            }
        }
        return null;
    }
}
