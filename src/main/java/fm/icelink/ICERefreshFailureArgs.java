package fm.icelink;

import fm.Dynamic;

/**
 * Reported when a TURN refresh fails; the exception holds the cause.
 */
class ICERefreshFailureArgs extends Dynamic {

    private Exception _exception;
    public Exception getException() { return _exception; }
    /**
     * Only code in this package sets the cause.
     */
    void setException(Exception value) { _exception = value; }

    public ICERefreshFailureArgs() {
    }
}
