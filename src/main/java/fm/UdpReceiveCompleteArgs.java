package fm;

/**
 * Passed to UdpReceiveArgs.onComplete after the success or failure callback.
 */
public class UdpReceiveCompleteArgs {
    /**
     * The same object that UdpReceiveArgs.getState returned.
     */
    private Object state;

    public UdpReceiveCompleteArgs(Object state) {
        this.state = state;
    }

    /**
     * The state given to the UdpReceiveArgs.
     */
    public Object getState() {
        return state;
    }
}
