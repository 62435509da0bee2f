/*
 * Holds a REALM value as a string. fromValueBytes decodes received bytes from UTF-8 with no length
 * check, whereas the public constructor enforces the limit. getValueBytes re-encodes the string to
 * UTF-8 each time it is called.
 */
package fm.icelink;

import fm.Encoding;

/**
 * A REALM attribute (RFC 5389 section 15.7), less than 128 characters.
 */
class STUNRealmAttribute extends STUNAttribute {

    public static STUNRealmAttribute fromValueBytes(final byte[] valueBytes) {
        STUNRealmAttribute attribute = new STUNRealmAttribute();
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

    private STUNRealmAttribute() {
    }

    /**
     * Refuses a null value or one over the size limit.
     */
    public STUNRealmAttribute(final String value) throws Exception {
        // The limit is in UTF-16 units, not encoded bytes: a 127-unit value passes and a 128-unit
        // value throws.
        if (value == null || value.length() >= 128) {
            throw new Exception("REALM must be set and less than 128 characters long.");
        }
        _value = value;
    }

    public String toString() {
        return fm.StringExtensions.format("REALM {0}", getValue());
    }
}
