package fm;

/**
 * Passed to TcpConnectArgs.onFailure when the connection was refused, failed or timed out.
 */
public class TcpConnectFailureArgs {
    private Object state;
    /**
     * The connect error, or "Socket closed." or "Socket is already in use." when the connect could
     * not start.
     */
    private Exception exception;
    /**
     * True only when the exception is a SocketTimeoutException.
     */
    private boolean timedOut;

    public TcpConnectFailureArgs(Object state, Exception exception, boolean timedOut) {
        this.state = state;
        this.exception = exception;
        this.timedOut = timedOut;
    }

    /**
     * The state given to the TcpConnectArgs.
     */
    public Object getState() {
        return state;
    }

    public Exception getException() {
        return exception;
    }

    /**
     * Whether the connect gave up because the timeout passed.
     */
    public boolean getTimedOut() {
        return timedOut;
    }
}
