package fm.icelink.webrtc;

/**
 * Arguments for the failure callback of a local start: the settings requested, the stream and why
 * it failed.
 */
public class LocalStartFailureArgs extends BaseMediaArgs {
    /**
     * Only the exception's message goes into the JSON; the stream is never serialized.
     */
    private LocalMediaStream _localStream;
    private Exception _exception;

    /** The local media stream that failed to start. */
    public LocalMediaStream getLocalStream() {
        return _localStream;
    }

    public void setLocalStream(LocalMediaStream value) {
        _localStream = value;
    }

    /** Why the start failed. */
    public Exception getException() {
        return _exception;
    }

    public void setException(Exception value) {
        _exception = value;
    }

    /**
     * Writes the media settings and the exception message as JSON.
     */
    public String toJson() {
        // A null exception is left to the serializer.
        return Serializer.serializeLocalStartFailureArgs(this);
    }
}
