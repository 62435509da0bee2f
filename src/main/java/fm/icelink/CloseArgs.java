package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;

/**
 * Arguments for closing a link. The dynamic properties are copied to the arguments of the
 * complete callback.
 */
public class CloseArgs extends Dynamic {
    /**
     * Stays null unless given to the constructor or present in the JSON.
     */
    private String _reason;
    /**
     * Closing has only a complete callback. Failure shows up as the exception in
     * CloseCompleteArgs, not as a separate callback.
     */
    private SingleAction<CloseCompleteArgs> _onComplete;

    /**
     * Creates close arguments without a reason.
     */
    public CloseArgs() {
    }

    /**
     * Creates close arguments with a reason, which is passed on to the peer's down event.
     *
     * @param reason The reason for closing, or null.
     */
    public CloseArgs(String reason) {
        // setReason is package-private, so the reason is fixed at construction or by fromJson.
        setReason(reason);
    }

    /**
     * Returns the close arguments read from JSON.
     *
     * @param closeArgsJson The close arguments in JSON, with an optional "reason".
     * @return The close arguments (the callback is not part of the JSON).
     */
    public static CloseArgs fromJson(String closeArgsJson) throws Exception {
        return Serializer.deserializeCloseArgs(closeArgsJson);
    }

    /**
     * Gets the reason for closing, or null.
     */
    public String getReason() {
        return _reason;
    }

    void setReason(String value) {
        _reason = value;
    }

    /**
     * Gets the callback invoked once the link is closed, or closing failed.
     */
    public SingleAction<CloseCompleteArgs> getOnComplete() {
        return _onComplete;
    }

    /**
     * Public to set, unlike the reason, because JSON can't carry a callback.
     */
    public void setOnComplete(SingleAction<CloseCompleteArgs> value) {
        _onComplete = value;
    }
}
