package fm.icelink;

/**
 * A response of another method than the request it answers.
 */
class STUNInvalidResponseTypeException extends STUNException {
    private static final long serialVersionUID = 1L;

    public STUNInvalidResponseTypeException(final String message) {
        // The message carries the detail; no error code maps to this class.
        super(message);
    }
}
