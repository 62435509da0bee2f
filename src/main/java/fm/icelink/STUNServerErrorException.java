package fm.icelink;

/**
 * 500 Server Error: the server failed for now; the client may retry.
 */
class STUNServerErrorException extends STUNException {
    private static final long serialVersionUID = 1L;

    public STUNServerErrorException() {
        // Only the text is kept; there are no attributes to pass on.
        super("Server Error");
    }
}
