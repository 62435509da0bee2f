package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;

/**
 * Arguments for creating an offer or an answer. The dynamic properties are copied to the
 * arguments of each callback.
 */
public class CreateArgs extends Dynamic {
    /**
     * Nothing is required to create an offer/answer, so unlike AcceptArgs this class has only the
     * implicit no-argument constructor.
     */
    private SingleAction<CreateSuccessArgs> _onSuccess;
    private SingleAction<CreateFailureArgs> _onFailure;
    /**
     * Put work here that must happen on either outcome; it runs after onSuccess or onFailure.
     */
    private SingleAction<CreateCompleteArgs> _onComplete;

    /**
     * Returns the create arguments read from JSON.
     *
     * @param createArgsJson The create arguments in JSON.
     * @return The create arguments (callbacks are not part of the JSON).
     */
    public static CreateArgs fromJson(String createArgsJson) throws Exception {
        // The JSON carries no callbacks, so set them on the returned object before using it.
        return Serializer.deserializeCreateArgs(createArgsJson);
    }

    /**
     * Gets the callback invoked with the created offer/answer.
     */
    public SingleAction<CreateSuccessArgs> getOnSuccess() {
        return _onSuccess;
    }

    public void setOnSuccess(SingleAction<CreateSuccessArgs> value) {
        _onSuccess = value;
    }

    /**
     * Gets the callback invoked when the offer/answer could not be created.
     */
    public SingleAction<CreateFailureArgs> getOnFailure() {
        return _onFailure;
    }

    public void setOnFailure(SingleAction<CreateFailureArgs> value) {
        _onFailure = value;
    }

    /**
     * Gets the callback invoked after the success or failure callback.
     */
    public SingleAction<CreateCompleteArgs> getOnComplete() {
        return _onComplete;
    }

    public void setOnComplete(SingleAction<CreateCompleteArgs> value) {
        _onComplete = value;
    }
}
