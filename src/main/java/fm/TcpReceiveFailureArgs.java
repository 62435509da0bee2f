package fm;

/**
 * Passed to TcpReceiveArgs.onFailure when a receive ends without bytes: the connection closed or
 * failed, and the socket is then closed.
 */
public class TcpReceiveFailureArgs {
    private Object state;
    /**
     * When the socket was closed first, this is "Socket closed." with the read error as its cause.
     */
    private Exception exception;

    public TcpReceiveFailureArgs(Object state, Exception exception) {
        this.state = state;
        this.exception = exception;
    }

    /**
     * The state given to the TcpReceiveArgs.
     */
    public Object getState() {
        return state;
    }

    public Exception getException() {
        return exception;
    }
}
