package fm.icelink;

/**
 * 400 Bad Request: the request was malformed.
 */
class STUNBadRequestException extends STUNException {
    private static final long serialVersionUID = 1L;

    public STUNBadRequestException() {
        // The reason phrase of code 400; STUNException maps between code and class.
        super("Bad Request");
    }
}
