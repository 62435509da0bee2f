package fm.icelink;

/**
 * A response whose transaction id differs from the request's.
 */
class STUNInvalidTransactionIdException extends STUNException {
    private static final long serialVersionUID = 1L;

    public STUNInvalidTransactionIdException(final String message) {
        // The message carries the detail; no error code maps to this class.
        super(message);
    }
}
