package fm.icelink.webrtc;

import fm.SingleAction;

/**
 * Arguments for starting local media: the media settings and the callbacks for success and
 * failure.
 */
public class LocalStartArgs extends BaseMediaArgs {
    /**
     * Both callbacks are null until set.
     */
    private SingleAction<LocalStartSuccessArgs> _onSuccess;
    private SingleAction<LocalStartFailureArgs> _onFailure;

    /** Called when every requested medium started. */
    public SingleAction<LocalStartSuccessArgs> getOnSuccess() {
        return _onSuccess;
    }

    public void setOnSuccess(SingleAction<LocalStartSuccessArgs> value) {
        _onSuccess = value;
    }

    /** Called when a requested medium could not start. */
    public SingleAction<LocalStartFailureArgs> getOnFailure() {
        return _onFailure;
    }

    public void setOnFailure(SingleAction<LocalStartFailureArgs> value) {
        _onFailure = value;
    }

    /**
     * Reads the media settings from JSON; the callbacks are not part of it.
     */
    public static LocalStartArgs fromJson(String startArgsJson) throws Exception {
        // The callbacks come back null; set them on the result before starting.
        return Serializer.deserializeLocalStartArgs(startArgsJson);
    }
}
