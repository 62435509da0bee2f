package fm.icelink;

/**
 * "a=rtcp-mux": RTP and RTCP share one port (RFC 5761).
 */
class SDPRtcpMuxAttribute extends SDPAttribute {
    SDPRtcpMuxAttribute() {
        // The attribute carries no value; its name alone asks for RTP and RTCP on one port.
        super("rtcp-mux");
    }
}
