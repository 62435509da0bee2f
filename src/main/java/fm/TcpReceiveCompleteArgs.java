package fm;

/**
 * Passed to TcpReceiveArgs.onComplete after the success or failure callback.
 */
public class TcpReceiveCompleteArgs {
    /**
     * The same object that TcpReceiveArgs.getState returned.
     */
    private Object state;

    public TcpReceiveCompleteArgs(Object state) {
        this.state = state;
    }

    /**
     * The state given to the TcpReceiveArgs.
     */
    public Object getState() {
        return state;
    }
}
