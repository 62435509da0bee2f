/*
 * Carries the peer address for one TURN permission request along with three optional callbacks for
 * the completed, failed and succeeded outcomes. The address is fixed by the constructor, while the
 * callbacks can be set at any time after construction.
 */
package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;

/**
 * Arguments for creating a TURN permission for a peer; only the peer's IP address counts.
 */
class ICECreatePermissionArgs extends Dynamic {

    /**
     * Set only by the constructor through the private setter, so the address cannot change for the
     * life of these arguments.
     */
    private TransportAddress _remoteAddress;
    public TransportAddress getRemoteAddress() { return _remoteAddress; }
    private void setRemoteAddress(TransportAddress value) { _remoteAddress = value; }

    private SingleAction<ICECreatePermissionCompleteArgs> _onComplete;
    public SingleAction<ICECreatePermissionCompleteArgs> getOnComplete() { return _onComplete; }
    public void setOnComplete(SingleAction<ICECreatePermissionCompleteArgs> value) { _onComplete = value; }

    private SingleAction<ICECreatePermissionFailureArgs> _onFailure;
    public SingleAction<ICECreatePermissionFailureArgs> getOnFailure() { return _onFailure; }
    public void setOnFailure(SingleAction<ICECreatePermissionFailureArgs> value) { _onFailure = value; }

    private SingleAction<ICECreatePermissionSuccessArgs> _onSuccess;
    public SingleAction<ICECreatePermissionSuccessArgs> getOnSuccess() { return _onSuccess; }
    public void setOnSuccess(SingleAction<ICECreatePermissionSuccessArgs> value) { _onSuccess = value; }

    /**
     * The address is stored as given, with no null check here.
     */
    public ICECreatePermissionArgs(TransportAddress remoteAddress) {
        setRemoteAddress(remoteAddress);
    }
}
