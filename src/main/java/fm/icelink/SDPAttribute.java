package fm.icelink;

/**
 * An SDP attribute line, "a=name:value" or "a=name" (RFC 4566). The subclasses are the attributes
 * the agent reads and writes; any other attribute stays an instance of this class and keeps its
 * name and value so it is written back unchanged.
 */
public class SDPAttribute {
    private String _name;
    private String _value;

    /**
     * A flag attribute, or a subclass that builds its value from its own fields.
     */
    SDPAttribute(String name) {
        this(name, null);
    }

    /**
     * A generic attribute. A null value means a flag attribute with no colon.
     */
    SDPAttribute(String name, String value) {
        _name = name;
        _value = value;
    }

    String getName() {
        return _name;
    }

    /**
     * The text after the colon, or null for a flag attribute. Subclasses build it from their fields.
     */
    String getValue() {
        return _value;
    }

    /**
     * Parses one attribute line, with or without the "a=" prefix and line end, into the subclass
     * that its name selects.
     */
    public static SDPAttribute parse(String line) {
        String text = line;
        // Removes any mix of trailing CR and LF, so CRLF and bare LF lines parse alike.
        while (text.endsWith("\n") || text.endsWith("\r")) {
            text = text.substring(0, text.length() - 1);
        }
        if (text.startsWith("a=")) {
            text = text.substring(2);
        }
        // Splits at the first colon only, so later colons stay in the value, as in fingerprint
        // values.
        int colon = text.indexOf(':');
        String name = (colon < 0) ? text : text.substring(0, colon);
        String value = (colon < 0) ? null : text.substring(colon + 1);
        // Names match case-sensitively: "Candidate" falls through to the generic attribute.
        switch (name) {
            case "candidate": return SDPCandidateAttribute.parseValue(value);
            case "crypto": return SDPCryptoAttribute.parseValue(value);
            case "fingerprint": return SDPFingerprintAttribute.parseValue(value);
            case "ice-ufrag": return new SDPIceUfragAttribute(value);
            case "ice-pwd": return new SDPIcePasswordAttribute(value);
            case "setup": return new SDPSetupAttribute(value);
            case "rtcp": return SDPRtcpAttribute.parseValue(value);
            case "rtcp-mux": return new SDPRtcpMuxAttribute();
            case "rtpmap": return SDPRtpMapAttribute.parseValue(value);
            case "rtcp-fb": return SDPRtcpFeedbackAttribute.parseValue(value);
            case "sctpmap": return SDPSctpMapAttribute.parseValue(value);
            // These two parse their value as a number, so a missing or non-numeric value throws
            // instead of falling back to the generic attribute.
            case "sctp-port": return new SDPSctpPortAttribute(Integer.parseInt(value.trim()));
            case "max-message-size": return new SDPSctpMaxMessageSizeAttribute(Long.parseLong(value.trim()));
            case "ssrc": return SDPSsrcAttribute.parseValue(value);
            case "sendrecv": return new SDPSendReceiveAttribute();
            case "sendonly": return new SDPSendOnlyAttribute();
            case "recvonly": return new SDPReceiveOnlyAttribute();
            case "inactive": return new SDPInactiveAttribute();
            // Unknown names keep their name and value as given, so toString writes them back
            // unchanged.
            default: return new SDPAttribute(name, value);
        }
    }

    /**
     * The attribute line with its "a=" prefix and without a line end.
     */
    @Override
    public String toString() {
        String value = getValue();
        // Only a null value drops the colon.
        return (value == null) ? "a=" + getName() : "a=" + getName() + ":" + value;
    }
}
