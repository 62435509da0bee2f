/*
 * Parses and writes the sctpmap value as three space-separated fields in order: port, protocol and
 * stream count. For example, "5000 webrtc-datachannel 1024" parses to port 5000 and 1024 streams.
 * The constructor stores its values as given, with no range checks.
 */
package fm.icelink;

/**
 * "a=sctpmap:port protocol streams" (draft-ietf-mmusic-sctp-sdp-05): the SCTP port, the
 * application protocol on it and the number of streams.
 */
class SDPSctpMapAttribute extends SDPAttribute {
    private int _port;
    private String _sctpProtocol;
    private int _streams;

    SDPSctpMapAttribute(int port, String sctpProtocol, int streams) {
        super("sctpmap");
        _port = port;
        _sctpProtocol = sctpProtocol;
        _streams = streams;
    }

    static SDPSctpMapAttribute parseValue(String value) {
        String[] parts = value.trim().split(" +");
        // A missing or extra token throws here. A non-numeric port or stream count throws
        // NumberFormatException from parseInt.
        if (parts.length != 3) {
            throw new IllegalArgumentException("Invalid sctpmap attribute: " + value);
        }
        return new SDPSctpMapAttribute(Integer.parseInt(parts[0]), parts[1], Integer.parseInt(parts[2]));
    }

    int getPort() {
        return _port;
    }

    String getSctpProtocol() {
        return _sctpProtocol;
    }

    int getStreams() {
        return _streams;
    }

    @Override
    String getValue() {
        return _port + " " + _sctpProtocol + " " + _streams;
    }
}
