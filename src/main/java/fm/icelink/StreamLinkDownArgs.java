package fm.icelink;

/**
 * Link down arguments as a stream sees them: the link's down arguments plus the stream.
 */
public class StreamLinkDownArgs extends LinkDownArgs {
    private Stream _stream;
    private int _streamIndex;

    /**
     * Gets the stream that raised the event.
     */
    public Stream getStream() {
        return _stream;
    }

    /**
     * Package-private, so only fm.icelink code fills in the stream; applications only read it.
     */
    void setStream(Stream value) {
        _stream = value;
    }

    /**
     * Gets the index of the stream among the link's streams of the same type.
     */
    public int getStreamIndex() {
        return _streamIndex;
    }

    /**
     * Counts only streams of the same type, so an audio and a video stream on one link can both
     * have index 0.
     */
    void setStreamIndex(int value) {
        _streamIndex = value;
    }
}
