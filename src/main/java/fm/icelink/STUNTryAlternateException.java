package fm.icelink;

/**
 * 300 Try Alternate: the client should send the request to the server in ALTERNATE-SERVER.
 */
class STUNTryAlternateException extends STUNException {
    private static final long serialVersionUID = 1L;

    private STUNAlternateServerAttribute _alternateServer;

    public STUNTryAlternateException(final STUNAlternateServerAttribute alternateServer) {
        super("Try Alternate");
        // Nothing here checks for null, so callers must handle a missing alternate server.
        _alternateServer = alternateServer;
    }

    public STUNAlternateServerAttribute getAlternateServer() {
        return _alternateServer;
    }
}
