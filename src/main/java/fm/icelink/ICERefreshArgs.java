/*
 * Holds three optional callbacks for a TURN allocation refresh: completed, failed and succeeded,
 * each taking its own result type. It adds no data fields of its own, so any input to the refresh
 * travels through the inherited dynamic properties.
 */
package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;

/**
 * Arguments for refreshing a TURN allocation; the callbacks receive the dynamic properties set
 * here.
 */
class ICERefreshArgs extends Dynamic {

    private SingleAction<ICERefreshCompleteArgs> _onComplete;
    public SingleAction<ICERefreshCompleteArgs> getOnComplete() { return _onComplete; }
    public void setOnComplete(SingleAction<ICERefreshCompleteArgs> value) { _onComplete = value; }

    private SingleAction<ICERefreshFailureArgs> _onFailure;
    public SingleAction<ICERefreshFailureArgs> getOnFailure() { return _onFailure; }
    public void setOnFailure(SingleAction<ICERefreshFailureArgs> value) { _onFailure = value; }

    private SingleAction<ICERefreshSuccessArgs> _onSuccess;
    public SingleAction<ICERefreshSuccessArgs> getOnSuccess() { return _onSuccess; }
    public void setOnSuccess(SingleAction<ICERefreshSuccessArgs> value) { _onSuccess = value; }

    /**
     * Leaves all three callbacks null until they are set.
     */
    public ICERefreshArgs() {
    }
}
