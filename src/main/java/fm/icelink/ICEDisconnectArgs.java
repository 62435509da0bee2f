package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;

/**
 * Arguments for the agent's disconnect: the reason, and a callback for when every stream has
 * closed.
 */
class ICEDisconnectArgs extends Dynamic {

    private String _reason;
    public String getReason() { return _reason; }
    /**
     * Private: the reason is fixed at construction.
     */
    private void setReason(String value) { _reason = value; }

    private SingleAction<ICEDisconnectCompleteArgs> _onComplete;
    public SingleAction<ICEDisconnectCompleteArgs> getOnComplete() { return _onComplete; }
    public void setOnComplete(SingleAction<ICEDisconnectCompleteArgs> value) { _onComplete = value; }

    /**
     * The reason is stored as given; null is not rejected here.
     */
    public ICEDisconnectArgs(String reason) {
        setReason(reason);
    }
}
