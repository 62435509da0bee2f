package fm.icelink;

/**
 * "a=sctp-port:port" (RFC 8841): the SCTP port, in place of the sctpmap of earlier drafts.
 */
class SDPSctpPortAttribute extends SDPAttribute {
    private int _port;

    SDPSctpPortAttribute(int port) {
        super("sctp-port");
        _port = port;
    }

    @Override
    String getValue() {
        // Written as a plain decimal number; the port is not range-checked here.
        return Integer.toString(_port);
    }
}
