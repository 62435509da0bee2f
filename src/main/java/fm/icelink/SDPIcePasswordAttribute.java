package fm.icelink;

/**
 * "a=ice-pwd:password" (RFC 5245, section 15.4): the ICE password.
 */
class SDPIcePasswordAttribute extends SDPAttribute {
    private String _password;

    SDPIcePasswordAttribute(String password) {
        super("ice-pwd");
        _password = password;
    }

    String getPassword() {
        return _password;
    }

    /**
     * A password for the given username fragment: 24 base64 characters (all ice-chars) of the
     * SHA-256 of the fragment and 16 secure random bytes. RFC 5245 asks for at least 128 bits of
     * randomness and at least 22 characters.
     */
    static String generatePassword(String ufrag) {
        byte[] name = fm.Encoding.getUTF8().getBytes(ufrag);
        // The fragment's UTF-8 bytes come first, then 16 random bytes.
        byte[] input = new byte[name.length + 16];
        fm.BitAssistant.copy(name, 0, input, 0, name.length);
        fm.BitAssistant.copy(fm.Crypto.secureRandom(16), 0, input, name.length, 16);
        // The 32-byte digest encodes to 44 base64 characters. The first 24 hold no padding and
        // carry 144 bits.
        return fm.Crypto.base64Encode(fm.Crypto.getSha256Hash(input)).substring(0, 24);
    }

    @Override
    String getValue() {
        return _password;
    }
}
