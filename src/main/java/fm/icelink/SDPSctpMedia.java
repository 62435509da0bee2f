package fm.icelink;

/**
 * An m= line for SCTP over DTLS (draft-ietf-mmusic-sctp-sdp-05): "m=application port DTLS/SCTP
 * sctp-port".
 */
class SDPSctpMedia extends SDPMedia {
    /**
     * The m= line carries exactly one format, passed on as a one-entry list.
     */
    SDPSctpMedia(String mediaType, int transportPort, String transportProtocol, String format) {
        super(mediaType, transportPort, transportProtocol, new String[] { format });
    }

    static String getDtlsSctpTransportProtocol() {
        return "DTLS/SCTP";
    }
}
