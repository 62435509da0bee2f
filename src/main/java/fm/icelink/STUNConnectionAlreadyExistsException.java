package fm.icelink;

/**
 * 446 Connection Already Exists: a connection to the peer already exists.
 */
class STUNConnectionAlreadyExistsException extends STUNException {
    private static final long serialVersionUID = 1L;

    public STUNConnectionAlreadyExistsException() {
        // The reason phrase of code 446; STUNException maps between code and class.
        super("Connection Already Exists");
    }
}
