/*
 * Parses and writes rtpmap values: the payload type, then a slash-separated encoding whose first
 * two pieces are name and clock rate and whose optional third piece is passed through as text.
 * getValue writes the same layout, so "111 opus/48000/2" parses to 111, "opus", 48000 and "2" and
 * writes back unchanged.
 */
package fm.icelink;

/**
 * "a=rtpmap:payload-type encoding-name/clock-rate[/encoding-parameters]" (RFC 4566, section 6).
 */
public class SDPRtpMapAttribute extends SDPAttribute {
    private int _payloadType;
    private String _encodingName;
    private int _clockRate;
    private String _encodingParameters;

    /**
     * Null or empty encoding parameters are left out.
     */
    SDPRtpMapAttribute(int payloadType, String encodingName, int clockRate, String encodingParameters) {
        super("rtpmap");
        _payloadType = payloadType;
        _encodingName = encodingName;
        _clockRate = clockRate;
        _encodingParameters = encodingParameters;
    }

    static SDPRtpMapAttribute parseValue(String value) {
        String[] parts = value.trim().split(" +");
        // Anything but exactly two tokens gives an empty array, so the check below throws. The
        // limit of 3 keeps any further slashes inside the parameters.
        String[] encoding = (parts.length == 2) ? parts[1].split("/", 3) : new String[0];
        if (encoding.length < 2) {
            throw new IllegalArgumentException("Invalid rtpmap attribute: " + value);
        }
        return new SDPRtpMapAttribute(Integer.parseInt(parts[0]), encoding[0], Integer.parseInt(encoding[1]), (encoding.length == 3) ? encoding[2] : null);
    }

    public int getPayloadType() {
        return _payloadType;
    }

    public String getEncodingName() {
        return _encodingName;
    }

    int getClockRate() {
        return _clockRate;
    }

    /**
     * For audio, the channel count; null when absent.
     */
    String getEncodingParameters() {
        return _encodingParameters;
    }

    @Override
    String getValue() {
        String value = _payloadType + " " + _encodingName + "/" + _clockRate;
        // A parameters string of "" is treated like null, so no trailing slash is written.
        return (_encodingParameters == null || _encodingParameters.isEmpty()) ? value : value + "/" + _encodingParameters;
    }
}
