/*
 * Holds one m= line as media type, port, protocol and format list. parse splits the text on runs
 * of spaces, and toString joins the same fields with single spaces, keeping the formats in order.
 * The port is the only field with a setter.
 */
package fm.icelink;

/**
 * "m=media port proto fmt..." (RFC 4566, section 5.14). A port of 0 marks a disabled stream.
 */
public class SDPMedia {
    private String _mediaType;
    private int _transportPort;
    private String _transportProtocol;
    private String[] _formats;

    SDPMedia(String mediaType, int transportPort, String transportProtocol, String[] formats) {
        _mediaType = mediaType;
        _transportPort = transportPort;
        _transportProtocol = transportProtocol;
        _formats = formats;
    }

    /**
     * Parses the text after "m=".
     */
    static SDPMedia parse(String value) {
        String[] parts = value.trim().split(" +");
        if (parts.length < 3) {
            throw new IllegalArgumentException("Invalid media line: " + value);
        }
        // Every token from the fourth on is a format. A line of exactly three tokens gives an
        // empty array, and toString then writes no formats.
        String[] formats = new String[parts.length - 3];
        System.arraycopy(parts, 3, formats, 0, formats.length);
        return new SDPMedia(parts[0], Integer.parseInt(parts[1]), parts[2], formats);
    }

    /**
     * One of the SDPMediaType names.
     */
    public String getMediaType() {
        return _mediaType;
    }

    int getTransportPort() {
        return _transportPort;
    }

    /**
     * toString writes the value as given; no range check is made here.
     */
    void setTransportPort(int transportPort) {
        _transportPort = transportPort;
    }

    String getTransportProtocol() {
        return _transportProtocol;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("m=");
        sb.append(_mediaType).append(' ').append(_transportPort).append(' ').append(_transportProtocol);
        for (String format : _formats) {
            sb.append(' ').append(format);
        }
        return sb.toString();
    }
}
