package fm;

/**
 * Passed to UdpReceiveArgs.onFailure when a receive ends without a datagram (the socket closed).
 */
public class UdpReceiveFailureArgs {
    private UdpSocket socket;
    private Object state;
    /**
     * "Socket closed." or "Socket not bound." when raised by UdpSocket.
     */
    private Exception exception;

    /**
     * socket is null for a virtual socket.
     */
    public UdpReceiveFailureArgs(UdpSocket socket, Object state, Exception exception) {
        this.socket = socket;
        this.state = state;
        this.exception = exception;
    }

    public UdpSocket getSocket() {
        return socket;
    }

    /**
     * The state given to the UdpReceiveArgs.
     */
    public Object getState() {
        return state;
    }

    public Exception getException() {
        return exception;
    }
}
