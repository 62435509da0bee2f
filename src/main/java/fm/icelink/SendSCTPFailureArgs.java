package fm.icelink;

/**
 * Arguments for the failure callback of an SCTP send.
 */
public class SendSCTPFailureArgs extends BaseLinkArgs {
    private Exception _exception;

    /**
     * Gets the exception that made the send fail.
     */
    public Exception getException() {
        return _exception;
    }

    /**
     * Package-private, so only code in this package sets the exception that handlers see.
     */
    void setException(Exception value) {
        _exception = value;
    }
}
