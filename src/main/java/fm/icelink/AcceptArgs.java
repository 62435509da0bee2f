package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;

/**
 * Arguments for accepting an offer or an answer from the peer. The dynamic properties are copied
 * to the arguments of each callback.
 */
public class AcceptArgs extends Dynamic {
    private OfferAnswer _offerAnswer;
    private SingleAction<AcceptSuccessArgs> _onSuccess;
    private SingleAction<AcceptFailureArgs> _onFailure;
    private SingleAction<AcceptCompleteArgs> _onComplete;

    /**
     * Creates the arguments for accepting the given offer/answer.
     *
     * @param offerAnswer The offer/answer from the peer.
     * @throws Exception The offer/answer is null.
     */
    public AcceptArgs(OfferAnswer offerAnswer) throws Exception {
        // The check comes before the setter, so this constructor never stores a null offer/answer.
        if (offerAnswer == null) {
            throw new Exception("offerAnswer cannot be null.");
        }
        setOfferAnswer(offerAnswer);
    }

    /**
     * Returns the accept arguments read from JSON.
     *
     * @param acceptArgsJson The accept arguments in JSON (the offer/answer under "offerAnswer").
     * @return The accept arguments (callbacks are not part of the JSON).
     */
    public static AcceptArgs fromJson(String acceptArgsJson) throws Exception {
        // Only the offer/answer comes from the JSON, so the callbacks have to be set on the
        // returned object afterwards.
        return Serializer.deserializeAcceptArgs(acceptArgsJson);
    }

    /**
     * Gets the offer/answer to accept.
     */
    public OfferAnswer getOfferAnswer() {
        return _offerAnswer;
    }

    /**
     * The setter is package-private, so outside fm.icelink the offer/answer is fixed by the
     * constructor or by fromJson.
     */
    void setOfferAnswer(OfferAnswer value) {
        _offerAnswer = value;
    }

    /**
     * Gets the callback invoked once the offer/answer is accepted.
     */
    public SingleAction<AcceptSuccessArgs> getOnSuccess() {
        return _onSuccess;
    }

    /**
     * Callbacks stay public to set because JSON can't carry them.
     */
    public void setOnSuccess(SingleAction<AcceptSuccessArgs> value) {
        _onSuccess = value;
    }

    /**
     * Gets the callback invoked when the offer/answer could not be accepted.
     */
    public SingleAction<AcceptFailureArgs> getOnFailure() {
        return _onFailure;
    }

    public void setOnFailure(SingleAction<AcceptFailureArgs> value) {
        _onFailure = value;
    }

    /**
     * Gets the callback invoked after the success or failure callback.
     */
    public SingleAction<AcceptCompleteArgs> getOnComplete() {
        return _onComplete;
    }

    public void setOnComplete(SingleAction<AcceptCompleteArgs> value) {
        _onComplete = value;
    }
}
