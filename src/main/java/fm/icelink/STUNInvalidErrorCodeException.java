package fm.icelink;

/**
 * An error response that carries no ERROR-CODE attribute.
 */
class STUNInvalidErrorCodeException extends STUNException {
    private static final long serialVersionUID = 1L;

    public STUNInvalidErrorCodeException(final String message) {
        // The message carries the detail; no error code maps to this class.
        super(message);
    }
}
