package fm.icelink;

import fm.Dynamic;

/**
 * Reported when create fails; the exception holds the cause.
 */
class ICECreateFailureArgs extends Dynamic {

    private Exception _exception;
    public Exception getException() { return _exception; }
    /**
     * Package-private, so only code in this package sets the cause.
     */
    void setException(Exception value) { _exception = value; }

    public ICECreateFailureArgs() {
    }
}
