package fm.icelink;

/**
 * 441 Wrong Credentials: the credentials differ from those of the allocation.
 */
class STUNWrongCredentialsException extends STUNException {
    private static final long serialVersionUID = 1L;

    public STUNWrongCredentialsException() {
        super("Wrong Credentials");
    }
}
