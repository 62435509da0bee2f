package fm;

/**
 * Passed to TcpConnectArgs.onSuccess once the socket is connected.
 */
public class TcpConnectSuccessArgs {
    /**
     * The same object that TcpConnectArgs.getState returned.
     */
    private Object state;

    public TcpConnectSuccessArgs(Object state) {
        this.state = state;
    }

    /**
     * The state given to the TcpConnectArgs.
     */
    public Object getState() {
        return state;
    }
}
