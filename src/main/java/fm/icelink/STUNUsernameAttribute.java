/*
 * Holds a USERNAME value as a string, limited by its UTF-8 byte count rather than its character
 * count. fromValueBytes decodes received bytes without checking the limit, and getValueBytes
 * encodes the string again on each call.
 */
package fm.icelink;

import fm.Encoding;

/**
 * A USERNAME attribute (RFC 5389 section 15.3), UTF-8 and less than 513 bytes.
 */
class STUNUsernameAttribute extends STUNAttribute {

    public static STUNUsernameAttribute fromValueBytes(final byte[] valueBytes) {
        STUNUsernameAttribute attribute = new STUNUsernameAttribute();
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

    private STUNUsernameAttribute() {
    }

    /**
     * Refuses a null value or one over the size limit.
     */
    public STUNUsernameAttribute(final String value) throws Exception {
        // The value is encoded here only to measure it. 512 bytes pass and 513 throw, so 200
        // three-byte characters (600 bytes) are refused.
        if (value == null || Encoding.getUTF8().getBytes(value).length >= 513) {
            throw new Exception("USERNAME must be set and less than 513 bytes long.");
        }
        _value = value;
    }

    public String toString() {
        return fm.StringExtensions.format("USERNAME {0}", getValue());
    }
}
