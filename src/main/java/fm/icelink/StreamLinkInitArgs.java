package fm.icelink;

/**
 * Link init arguments as a stream sees them: the link's init arguments plus the stream.
 */
public class StreamLinkInitArgs extends LinkInitArgs {
    private Stream _stream;
    private int _streamIndex;

    /**
     * Gets the stream that raised the event.
     */
    public Stream getStream() {
        return _stream;
    }

    /**
     * Package-private, so only fm.icelink code sets the stream; applications only read it.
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

    void setStreamIndex(int value) {
        _streamIndex = value;
    }

    /**
     * Gets the peer ID of the link.
     */
    public String getPeerId() {
        // Read through the link on each call, so it follows the link's current peer ID rather than
        // a value captured when the args were built.
        return getLink().getPeerId();
    }

    /**
     * Gets the peer state of the link.
     */
    public Object getPeerState() {
        return getLink().getPeerState();
    }
}
