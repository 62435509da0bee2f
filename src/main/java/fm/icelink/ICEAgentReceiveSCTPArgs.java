package fm.icelink;

import fm.Dynamic;

/**
 * Raised for each SCTP message received once the agent is up, with the channel it came on.
 * The indexes are as in ICEAgentReceiveRTPArgs.
 */
class ICEAgentReceiveSCTPArgs extends Dynamic {

    /**
     * Identifies the SCTP channel within the stream that the message came on.
     */
    private int _channelIndex;
    public int getChannelIndex() { return _channelIndex; }
    void setChannelIndex(int value) { _channelIndex = value; }

    /**
     * Counted over all streams, as in ICEAgentReceiveRTPArgs; the stream index counts only streams
     * of the same type.
     */
    private int _mediaIndex;
    public int getMediaIndex() { return _mediaIndex; }
    void setMediaIndex(int value) { _mediaIndex = value; }

    private ICEMediaStream _mediaStream;
    public ICEMediaStream getMediaStream() { return _mediaStream; }
    void setMediaStream(ICEMediaStream value) { _mediaStream = value; }

    private SCTPMessage _message;
    public SCTPMessage getMessage() { return _message; }
    void setMessage(SCTPMessage value) { _message = value; }

    private int _streamIndex;
    public int getStreamIndex() { return _streamIndex; }
    void setStreamIndex(int value) { _streamIndex = value; }

    public ICEAgentReceiveSCTPArgs() {
    }
}
