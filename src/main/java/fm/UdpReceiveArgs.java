package fm;

/**
 * One receive on a UdpSocket: the state handed back in its callbacks, and those callbacks. Success
 * or failure is raised first, then complete.
 */
public class UdpReceiveArgs {
    /**
     * Handed back unchanged to every callback of this receive.
     */
    private Object state;
    /**
     * These are raised only when receiveAsync returned false; a null callback is skipped.
     */
    private SingleAction<UdpReceiveSuccessArgs> onSuccess;
    private SingleAction<UdpReceiveFailureArgs> onFailure;
    /**
     * Raised after success or failure even when neither of those is set.
     */
    private SingleAction<UdpReceiveCompleteArgs> onComplete;

    public UdpReceiveArgs(Object state) {
        this.state = state;
    }

    public Object getState() {
        return state;
    }

    public SingleAction<UdpReceiveSuccessArgs> getOnSuccess() {
        return onSuccess;
    }

    public void setOnSuccess(SingleAction<UdpReceiveSuccessArgs> value) {
        onSuccess = value;
    }

    public SingleAction<UdpReceiveFailureArgs> getOnFailure() {
        return onFailure;
    }

    public void setOnFailure(SingleAction<UdpReceiveFailureArgs> value) {
        onFailure = value;
    }

    public SingleAction<UdpReceiveCompleteArgs> getOnComplete() {
        return onComplete;
    }

    public void setOnComplete(SingleAction<UdpReceiveCompleteArgs> value) {
        onComplete = value;
    }
}
