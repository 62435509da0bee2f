/*
 * Reads and writes the SDES crypto attribute value. parseValue splits the text into tag, suite,
 * inline key parameters and any session parameters, then base64-decodes the key parameters and
 * cuts the last SALT_LENGTH bytes off as the salt. getValue reverses this: it joins key and salt,
 * base64-encodes them and appends the kept tail and session parameters unchanged, so a parsed
 * attribute writes back the same fields. An attribute made with the constructor has no key or salt
 * until setKeySalt is called, and getValue needs both arrays.
 */
package fm.icelink;

/**
 * "a=crypto:tag suite inline:key||salt[|lifetime][|mki:length] [session params]" (RFC 4568, SDES).
 * The key and the 14-byte master salt travel together as one base64 value.
 */
class SDPCryptoAttribute extends SDPAttribute {
    private static final int SALT_LENGTH = 14;

    private int _tag;
    private String _cryptoSuite;
    private byte[] _key;
    private byte[] _salt;
    // Lifetime and MKI after the key ("|2^20|1:4"), and the session parameters, kept as written.
    private String _keyTail = "";
    private String _sessionParams;

    SDPCryptoAttribute(int tag, String cryptoSuite) {
        super("crypto");
        _tag = tag;
        _cryptoSuite = cryptoSuite;
    }

    static SDPCryptoAttribute parseValue(String value) {
        // The limit of 4 keeps everything after the key parameters in parts[3] as one string,
        // inner spaces included.
        String[] parts = value.trim().split(" +", 4);
        if (parts.length < 3 || !parts[2].startsWith("inline:")) {
            throw new IllegalArgumentException("Invalid crypto attribute: " + value);
        }
        SDPCryptoAttribute attribute = new SDPCryptoAttribute(Integer.parseInt(parts[0]), parts[1]);
        String keyParams = parts[2].substring("inline:".length());
        // Only the text before the first bar is base64. The tail keeps its leading bar so getValue
        // can append it as is.
        int bar = keyParams.indexOf('|');
        if (bar >= 0) {
            attribute._keyTail = keyParams.substring(bar);
            keyParams = keyParams.substring(0, bar);
        }
        byte[] keySalt = fm.Crypto.base64Decode(keyParams);
        // The key is everything but the last SALT_LENGTH bytes; for example, a 30-byte decode
        // gives a 16-byte key and a 14-byte salt.
        attribute.setKeySalt(fm.BitAssistant.subArray(keySalt, 0, keySalt.length - SALT_LENGTH), fm.BitAssistant.subArray(keySalt, keySalt.length - SALT_LENGTH));
        attribute._sessionParams = (parts.length > 3) ? parts[3] : null;
        return attribute;
    }

    int getTag() {
        return _tag;
    }

    void setTag(int tag) {
        _tag = tag;
    }

    String getCryptoSuite() {
        return _cryptoSuite;
    }

    byte[] getKey() {
        return _key;
    }

    byte[] getSalt() {
        return _salt;
    }

    /**
     * Sets the master key and master salt; returns this attribute.
     */
    SDPCryptoAttribute setKeySalt(byte[] key, byte[] salt) {
        _key = key;
        _salt = salt;
        return this;
    }

    @Override
    String getValue() {
        // The key goes first and the salt second, the same order parseValue splits them in.
        byte[] keySalt = new byte[_key.length + _salt.length];
        fm.BitAssistant.copy(_key, 0, keySalt, 0, _key.length);
        fm.BitAssistant.copy(_salt, 0, keySalt, _key.length, _salt.length);
        // _keyTail starts as "", so with no lifetime or MKI nothing follows the base64.
        String value = _tag + " " + _cryptoSuite + " inline:" + fm.Crypto.base64Encode(keySalt) + _keyTail;
        return (_sessionParams == null) ? value : value + " " + _sessionParams;
    }
}
