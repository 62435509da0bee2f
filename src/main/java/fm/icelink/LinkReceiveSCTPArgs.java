package fm.icelink;

/**
 * Arguments for an SCTP message received on a link.
 */
public class LinkReceiveSCTPArgs extends BaseLinkArgs {
    private SCTPMessage _message;
    /**
     * An SCTP stream identifier is 16 bits, 0 to 65535. It is not the same as streamIndex or
     * mediaIndex.
     */
    private int _channelIndex;
    private Stream _stream;
    /**
     * With audio, video, data streams, the data stream has stream index 0 but media index 2.
     */
    private int _streamIndex;
    private int _mediaIndex;
    /**
     * May be null; check it before use.
     */
    private Stream _negotiatedStream;

    /**
     * Gets the received message.
     */
    public SCTPMessage getMessage() {
        return _message;
    }

    void setMessage(SCTPMessage value) {
        _message = value;
    }

    /**
     * Gets the SCTP stream identifier the message arrived on.
     */
    public int getChannelIndex() {
        return _channelIndex;
    }

    void setChannelIndex(int value) {
        _channelIndex = value;
    }

    /**
     * Gets the stream the message arrived on.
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

    void setStreamIndex(int value) {
        _streamIndex = value;
    }

    /**
     * Gets the index of the stream among all of the link's streams (its SDP media index).
     */
    public int getMediaIndex() {
        return _mediaIndex;
    }

    void setMediaIndex(int value) {
        _mediaIndex = value;
    }

    /**
     * Gets the stream as negotiated with the peer, or null.
     */
    public Stream getNegotiatedStream() {
        return _negotiatedStream;
    }

    void setNegotiatedStream(Stream value) {
        _negotiatedStream = value;
    }
}
