package fm.icelink;

/**
 * "a=rtcp-fb:payload-type type [subtype]" (RFC 4585, section 4.2), for example "96 nack pli" to
 * say picture loss indications are understood for payload type 96.
 */
public class SDPRtcpFeedbackAttribute extends SDPAttribute {
    private int _payloadType;
    private String _type;
    private String _subtype;

    /**
     * A null subtype is left out.
     */
    public SDPRtcpFeedbackAttribute(int payloadType, String type, String subtype) {
        super("rtcp-fb");
        _payloadType = payloadType;
        _type = type;
        _subtype = subtype;
    }

    static SDPRtcpFeedbackAttribute parseValue(String value) {
        // At most three fields, so a subtype carrying parameters with spaces stays whole.
        String[] parts = value.trim().split(" +", 3);
        if (parts.length < 2) {
            throw new IllegalArgumentException("Invalid rtcp-fb attribute: " + value);
        }
        // The payload type must be a number; "*" throws NumberFormatException.
        return new SDPRtcpFeedbackAttribute(Integer.parseInt(parts[0]), parts[1], (parts.length == 3) ? parts[2] : null);
    }

    @Override
    String getValue() {
        String value = _payloadType + " " + _type;
        return (_subtype == null) ? value : value + " " + _subtype;
    }
}
