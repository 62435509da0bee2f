package fm.icelink;

/**
 * An error response whose code has no exception class of its own.
 */
class STUNUnknownErrorCodeException extends STUNException {
    private static final long serialVersionUID = 1L;

    private int _errorCode;

    public STUNUnknownErrorCodeException(final String message, final int errorCode) {
        super(message);
        // The raw code is kept so callers can still act on codes that have no exception class of
        // their own.
        _errorCode = errorCode;
    }

    public int getErrorCode() {
        return _errorCode;
    }
}
