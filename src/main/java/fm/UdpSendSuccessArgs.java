package fm;

/**
 * Passed to UdpSendArgs.onSuccess once the datagram is sent.
 */
public class UdpSendSuccessArgs {
    /**
     * The UdpSocket whose sendAsync raised the callback.
     */
    private UdpSocket socket;
    private Object state;

    /**
     * socket is null when a virtual socket sent the datagram.
     */
    public UdpSendSuccessArgs(UdpSocket socket, Object state) {
        this.socket = socket;
        this.state = state;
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
}
