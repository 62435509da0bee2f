package fm;

/**
 * Passed to TcpSendArgs.onSuccess once the bytes are written.
 */
public class TcpSendSuccessArgs {
    /**
     * The same object that TcpSendArgs.getState returned.
     */
    private Object state;

    public TcpSendSuccessArgs(Object state) {
        this.state = state;
    }

    /**
     * The state given to the TcpSendArgs.
     */
    public Object getState() {
        return state;
    }
}
