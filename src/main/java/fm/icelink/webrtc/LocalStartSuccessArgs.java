package fm.icelink.webrtc;

/**
 * Arguments for the success callback of a local start: the settings requested and the stream that
 * started.
 */
public class LocalStartSuccessArgs extends BaseMediaArgs {
    /**
     * Not serialized: the JSON carries only the settings.
     */
    private LocalMediaStream _localStream;

    /** The local media stream that started. */
    public LocalMediaStream getLocalStream() {
        return _localStream;
    }

    public void setLocalStream(LocalMediaStream value) {
        _localStream = value;
    }

    /**
     * Writes the media settings as JSON; the stream is not part of it.
     */
    public String toJson() {
        return Serializer.serializeLocalStartSuccessArgs(this);
    }
}
