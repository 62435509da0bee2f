package fm;

/**
 * Passed to UdpSendArgs.onFailure when the datagram could not be sent.
 */
public class UdpSendFailureArgs {
    private UdpSocket socket;
    private Object state;
    /**
     * "Socket closed." when the socket was closed or never bound.
     */
    private Exception exception;

    /**
     * socket is null when a virtual socket failed to send.
     */
    public UdpSendFailureArgs(UdpSocket socket, Object state, Exception exception) {
        this.socket = socket;
        this.state = state;
        this.exception = exception;
    }

    public UdpSocket getSocket() {
        return socket;
    }

    /**
     * The state given to the UdpSendArgs.
     */
    public Object getState() {
        return state;
    }

    public Exception getException() {
        return exception;
    }
}
