package fm.icelink;

/**
 * Arguments for an RTP packet received on a link.
 */
public class LinkReceiveRTPArgs extends BaseLinkArgs {
    private RTPPacket _packet;
    private Stream _stream;
    /**
     * With audio, video, audio streams, the second audio stream has stream index 1 but media index
     * 2.
     */
    private int _streamIndex;
    private int _mediaIndex;
    /**
     * May be null; check it before reading negotiated settings.
     */
    private Stream _negotiatedStream;
    /**
     * Null when no format's payload type matches the packet, so a handler must check it before
     * decoding.
     */
    private StreamFormat _streamFormat;

    /**
     * Gets the received packet.
     */
    public RTPPacket getPacket() {
        return _packet;
    }

    void setPacket(RTPPacket value) {
        _packet = value;
    }

    /**
     * Gets the stream the packet arrived on.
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

    /**
     * Gets the stream format whose payload type matches the packet, or null.
     */
    public StreamFormat getStreamFormat() {
        return _streamFormat;
    }

    void setStreamFormat(StreamFormat value) {
        _streamFormat = value;
    }
}
