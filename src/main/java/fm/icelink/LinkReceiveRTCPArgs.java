package fm.icelink;

/**
 * Arguments for RTCP packets received on a link.
 */
public class LinkReceiveRTCPArgs extends BaseLinkArgs {
    /**
     * One compound packet may hold several RTCP packets, e.g. a sender report followed by source
     * descriptions.
     */
    private RTCPPacket[] _packets;
    private Stream _stream;
    /**
     * With audio, video, audio streams, the second audio stream has stream index 1.
     */
    private int _streamIndex;
    /**
     * For the same second audio stream in audio, video, audio, this is 2.
     */
    private int _mediaIndex;
    /**
     * May be null, so handlers must check it before reading negotiated settings.
     */
    private Stream _negotiatedStream;

    /**
     * Gets the received packets (one compound packet).
     */
    public RTCPPacket[] getPackets() {
        return _packets;
    }

    void setPackets(RTCPPacket[] value) {
        _packets = value;
    }

    /**
     * Gets the stream the packets arrived on.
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
