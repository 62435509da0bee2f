package fm.icelink;

import fm.Dynamic;

/**
 * Reported when a TURN permission could not be created; the exception holds the cause.
 */
class ICECreatePermissionFailureArgs extends Dynamic {

    /**
     * The peer whose permission failed, so one handler can serve several requests.
     */
    private TransportAddress _remoteAddress;
    public TransportAddress getRemoteAddress() { return _remoteAddress; }
    void setRemoteAddress(TransportAddress value) { _remoteAddress = value; }

    private Exception _exception;
    public Exception getException() { return _exception; }
    /**
     * Only code in this package sets the cause.
     */
    void setException(Exception value) { _exception = value; }

    public ICECreatePermissionFailureArgs() {
    }
}
