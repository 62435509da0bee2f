package fm.icelink;

import fm.Dynamic;

/**
 * Reported when a disconnect has ended; the exception is null when it succeeded.
 */
class ICEDisconnectCompleteArgs extends Dynamic {

    private String _reason;
    public String getReason() { return _reason; }
    void setReason(String value) { _reason = value; }

    private Exception _exception;
    public Exception getException() { return _exception; }
    /**
     * Null means the disconnect succeeded. Check it before treating the disconnect as failed.
     */
    void setException(Exception value) { _exception = value; }

    public ICEDisconnectCompleteArgs() {
    }
}
