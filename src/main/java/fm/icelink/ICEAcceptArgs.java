/*
 * Holds the remote offer or answer handed to the agent's accept operation with optional callbacks
 * for its outcome, each taking its own args type: success, failure and complete.
 */
package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;

/**
 * Arguments for the agent's accept operation: the remote offer or answer to accept, and the
 * callbacks for its outcome.
 */
class ICEAcceptArgs extends Dynamic {

    private OfferAnswer _offerAnswer;
    public OfferAnswer getOfferAnswer() { return _offerAnswer; }
    /**
     * Private, so the offer or answer is set only by the constructor and cannot change afterwards.
     */
    private void setOfferAnswer(OfferAnswer value) { _offerAnswer = value; }

    /**
     * The callbacks start null, and this class does not require any of them to be set.
     */
    private SingleAction<ICEAcceptCompleteArgs> _onComplete;
    public SingleAction<ICEAcceptCompleteArgs> getOnComplete() { return _onComplete; }
    public void setOnComplete(SingleAction<ICEAcceptCompleteArgs> value) { _onComplete = value; }

    private SingleAction<ICEAcceptFailureArgs> _onFailure;
    public SingleAction<ICEAcceptFailureArgs> getOnFailure() { return _onFailure; }
    public void setOnFailure(SingleAction<ICEAcceptFailureArgs> value) { _onFailure = value; }

    private SingleAction<ICEAcceptSuccessArgs> _onSuccess;
    public SingleAction<ICEAcceptSuccessArgs> getOnSuccess() { return _onSuccess; }
    public void setOnSuccess(SingleAction<ICEAcceptSuccessArgs> value) { _onSuccess = value; }

    public ICEAcceptArgs(OfferAnswer offerAnswer) {
        setOfferAnswer(offerAnswer);
    }
}
