package fm.icelink;

/**
 * Link up arguments as a stream sees them: the link's up arguments plus the stream and its
 * negotiated counterpart.
 */
public class StreamLinkUpArgs extends LinkUpArgs {
    private Stream _stream;
    private int _streamIndex;
    private Stream _negotiatedStream;

    /**
     * Gets the stream that raised the event.
     */
    public Stream getStream() {
        return _stream;
    }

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
     * Counts only streams of the same type, so the first audio stream and the first video stream
     * are both 0.
     */
    void setStreamIndex(int value) {
        _streamIndex = value;
    }

    /**
     * Gets this stream as negotiated with the peer, or null if the peer left it out.
     */
    public Stream getNegotiatedStream() {
        return _negotiatedStream;
    }

    /**
     * Package-private. Left unset (null) unless the package supplies the negotiated counterpart.
     */
    void setNegotiatedStream(Stream value) {
        _negotiatedStream = value;
    }
}
