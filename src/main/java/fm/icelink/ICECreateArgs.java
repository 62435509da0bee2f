package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;

/**
 * Arguments for the agent's create operation (an offer or an answer); the outcome comes back
 * through the callbacks, which receive the dynamic properties set here.
 */
class ICECreateArgs extends Dynamic {

    /**
     * Every callback starts null. Set the ones needed before the arguments are passed to create.
     */
    private SingleAction<ICECreateCompleteArgs> _onComplete;
    public SingleAction<ICECreateCompleteArgs> getOnComplete() { return _onComplete; }
    public void setOnComplete(SingleAction<ICECreateCompleteArgs> value) { _onComplete = value; }

    private SingleAction<ICECreateFailureArgs> _onFailure;
    public SingleAction<ICECreateFailureArgs> getOnFailure() { return _onFailure; }
    public void setOnFailure(SingleAction<ICECreateFailureArgs> value) { _onFailure = value; }

    private SingleAction<ICECreateSuccessArgs> _onSuccess;
    public SingleAction<ICECreateSuccessArgs> getOnSuccess() { return _onSuccess; }
    /**
     * Success and failure say which way create ended. Complete comes for either.
     */
    public void setOnSuccess(SingleAction<ICECreateSuccessArgs> value) { _onSuccess = value; }

    public ICECreateArgs() {
    }
}
