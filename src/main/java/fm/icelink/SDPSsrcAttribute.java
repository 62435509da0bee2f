package fm.icelink;

/**
 * "a=ssrc:ssrc-id attribute[:value]" (RFC 5576): a source attribute such as "cname" for one
 * synchronization source.
 */
public class SDPSsrcAttribute extends SDPAttribute {
    /**
     * A long so the full unsigned 32-bit ssrc range fits.
     */
    private long _synchronizationSource;
    private String _attributeName;
    private String _attributeValue;

    /**
     * A null attribute value writes the attribute name alone.
     */
    public SDPSsrcAttribute(long synchronizationSource, String attributeName, String attributeValue) {
        super("ssrc");
        _synchronizationSource = synchronizationSource;
        _attributeName = attributeName;
        _attributeValue = attributeValue;
    }

    /**
     * Splits at the first space, then at the first colon after it: "1234 cname:a:b" gives ssrc
     * 1234, name "cname" and value "a:b".
     */
    static SDPSsrcAttribute parseValue(String value) {
        int space = value.indexOf(' ');
        // No space means no attribute name; a non-numeric ssrc also throws, from Long.parseLong.
        if (space < 0) {
            throw new IllegalArgumentException("Invalid ssrc attribute: " + value);
        }
        String attribute = value.substring(space + 1);
        int colon = attribute.indexOf(':');
        return new SDPSsrcAttribute(Long.parseLong(value.substring(0, space)), (colon < 0) ? attribute : attribute.substring(0, colon), (colon < 0) ? null : attribute.substring(colon + 1));
    }

    public long getSynchronizationSource() {
        return _synchronizationSource;
    }

    public String getAttributeName() {
        return _attributeName;
    }

    /**
     * Everything after the colon, spaces included (an msid value is "stream track").
     */
    public String getAttributeValue() {
        return _attributeValue;
    }

    @Override
    String getValue() {
        String value = _synchronizationSource + " " + _attributeName;
        // The inverse of parseValue, so a parsed attribute writes back the same text.
        return (_attributeValue == null) ? value : value + ":" + _attributeValue;
    }
}
