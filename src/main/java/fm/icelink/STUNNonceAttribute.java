/*
 * Holds a NONCE value as a string. The public constructor checks the length before storing it,
 * while fromValueBytes decodes received UTF-8 bytes without that check. getValueBytes encodes the
 * string back to UTF-8 on each call.
 */
package fm.icelink;

import fm.Encoding;

/**
 * A NONCE attribute (RFC 5389 section 15.8), less than 128 characters.
 */
class STUNNonceAttribute extends STUNAttribute {

    public static STUNNonceAttribute fromValueBytes(final byte[] valueBytes) {
        STUNNonceAttribute attribute = new STUNNonceAttribute();
        attribute._value = Encoding.getUTF8().getString(valueBytes, 0, valueBytes.length);
        return attribute;
    }

    private String _value;

    public String getValue() {
        return _value;
    }

    byte[] getValueBytes() {
        return Encoding.getUTF8().getBytes(_value);
    }

    private STUNNonceAttribute() {
    }

    /**
     * Refuses a null value or one over the size limit.
     */
    public STUNNonceAttribute(final String value) throws Exception {
        // length() counts UTF-16 units, not bytes, so a 127-unit value is accepted and a 128-unit
        // value throws.
        if (value == null || value.length() >= 128) {
            throw new Exception("NONCE must be set and less than 128 characters long.");
        }
        _value = value;
    }

    public String toString() {
        return fm.StringExtensions.format("NONCE {0}", getValue());
    }
}
