package fm.icelink;

/**
 * A STUN failure. Subclasses stand for the error codes of an error response (RFC 5389 section
 * 15.6, RFC 5766 section 15, RFC 6062 section 6.3); createException and getCode map between them.
 */
class STUNException extends Exception {
    private static final long serialVersionUID = 1L;

    public STUNException(final String message) {
        super(message);
    }

    /**
     * Code-to-class table used by getCode; keep it in step with the switch in createException.
     */
    private static final Object[][] _codes = {
        { 300, STUNTryAlternateException.class },
        { 400, STUNBadRequestException.class },
        { 401, STUNUnauthorizedException.class },
        { 437, STUNAllocationMismatchException.class },
        { 438, STUNStaleNonceException.class },
        { 441, STUNWrongCredentialsException.class },
        { 442, STUNUnsupportedTransportProtocolException.class },
        { 446, STUNConnectionAlreadyExistsException.class },
        { 447, STUNConnectionTimeoutOrFailureException.class },
        { 500, STUNServerErrorException.class },
    };

    /**
     * Gets the error code an exception class stands for, or -1 if none.
     */
    public static int getCode(Class<?> exceptionClass) {
        for (Object[] entry : _codes) {
            // Compared by identity, so a subclass of a listed class maps to -1.
            if (entry[1] == exceptionClass) {
                return (Integer)entry[0];
            }
        }
        return -1;
    }

    /**
     * Creates the exception for an error code, taking ALTERNATE-SERVER, NONCE and REALM from the
     * error response where the code calls for them; null for a code with no exception class.
     */
    public static STUNException createException(int code, STUNMessage response) {
        // response must be non-null for 300, 401 and 438, which read ALTERNATE-SERVER, NONCE and
        // REALM; an absent attribute is passed on as null.
        switch (code) {
            case 300: return new STUNTryAlternateException(response.getAlternateServer());
            case 400: return new STUNBadRequestException();
            case 401: return new STUNUnauthorizedException(response.getNonce(), response.getRealm());
            case 437: return new STUNAllocationMismatchException();
            case 438: return new STUNStaleNonceException(response.getNonce(), response.getRealm());
            case 441: return new STUNWrongCredentialsException();
            case 442: return new STUNUnsupportedTransportProtocolException();
            case 446: return new STUNConnectionAlreadyExistsException();
            case 447: return new STUNConnectionTimeoutOrFailureException();
            case 500: return new STUNServerErrorException();
            // An unlisted code gives null, which callers must handle.
            default: return null;
        }
    }
}
