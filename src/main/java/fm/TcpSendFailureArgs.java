package fm;

/**
 * Passed to TcpSendArgs.onFailure when the bytes could not be written.
 */
public class TcpSendFailureArgs {
    private Object state;
    /**
     * "Socket closed." when the socket was closed or never connected.
     */
    private Exception exception;

    public TcpSendFailureArgs(Object state, Exception exception) {
        this.state = state;
        this.exception = exception;
    }

    /**
     * The state given to the TcpSendArgs.
     */
    public Object getState() {
        return state;
    }

    public Exception getException() {
        return exception;
    }
}
