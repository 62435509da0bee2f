package fm.icelink;

import fm.Dynamic;

/**
 * Raised for each RTP packet received once the agent is up. The media index is the stream's
 * position among all streams, the stream index its position among streams of the same media type.
 */
class ICEAgentReceiveRTPArgs extends Dynamic {

    /**
     * Example: with streams audio, video, audio, the last one's media index counts all three
     * streams, while its stream index counts only the two audio ones.
     */
    private int _mediaIndex;
    public int getMediaIndex() { return _mediaIndex; }
    void setMediaIndex(int value) { _mediaIndex = value; }

    private ICEMediaStream _mediaStream;
    public ICEMediaStream getMediaStream() { return _mediaStream; }
    void setMediaStream(ICEMediaStream value) { _mediaStream = value; }

    private ICEMediaFormat _mediaFormat;
    public ICEMediaFormat getMediaFormat() { return _mediaFormat; }
    void setMediaFormat(ICEMediaFormat value) { _mediaFormat = value; }

    private RTPPacket _packet;
    public RTPPacket getPacket() { return _packet; }
    void setPacket(RTPPacket value) { _packet = value; }

    /**
     * Counts only streams of the same media type as this packet's stream.
     */
    private int _streamIndex;
    public int getStreamIndex() { return _streamIndex; }
    void setStreamIndex(int value) { _streamIndex = value; }

    public ICEAgentReceiveRTPArgs() {
    }
}
