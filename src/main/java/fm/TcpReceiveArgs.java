package fm;

/**
 * One receive on a TcpSocket: the state handed back in its callbacks, and those callbacks. Success
 * or failure is raised first, then complete.
 */
public class TcpReceiveArgs {
    /**
     * Handed back unchanged to every callback of this receive.
     */
    private Object state;
    /**
     * Any callback may stay null and is then skipped.
     */
    private SingleAction<TcpReceiveSuccessArgs> onSuccess;
    private SingleAction<TcpReceiveFailureArgs> onFailure;
    /**
     * Raised after success or failure even when neither of those is set.
     */
    private SingleAction<TcpReceiveCompleteArgs> onComplete;

    public TcpReceiveArgs(Object state) {
        this.state = state;
    }

    public Object getState() {
        return state;
    }

    public SingleAction<TcpReceiveSuccessArgs> getOnSuccess() {
        return onSuccess;
    }

    public void setOnSuccess(SingleAction<TcpReceiveSuccessArgs> value) {
        onSuccess = value;
    }

    public SingleAction<TcpReceiveFailureArgs> getOnFailure() {
        return onFailure;
    }

    public void setOnFailure(SingleAction<TcpReceiveFailureArgs> value) {
        onFailure = value;
    }

    public SingleAction<TcpReceiveCompleteArgs> getOnComplete() {
        return onComplete;
    }

    public void setOnComplete(SingleAction<TcpReceiveCompleteArgs> value) {
        onComplete = value;
    }
}
