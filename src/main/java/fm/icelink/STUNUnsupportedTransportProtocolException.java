package fm.icelink;

/**
 * 442 Unsupported Transport Protocol: the server does not relay the requested transport.
 */
class STUNUnsupportedTransportProtocolException extends STUNException {
    private static final long serialVersionUID = 1L;

    public STUNUnsupportedTransportProtocolException() {
        // Raised on a 442 code and carries only this text.
        super("Unsupported Transport Protocol");
    }
}
