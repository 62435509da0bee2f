package fm.icelink;

/**
 * An SCTP message from the peer held back until the agent is up.
 */
class ICEPeerSCTPMessageArgs {

    private SCTPMessage _message;
    public SCTPMessage getMessage() { return _message; }
    void setMessage(SCTPMessage value) { _message = value; }

    /**
     * Defaults to 0 until set, so an unset index cannot be told apart from the first channel.
     */
    private int _channelIndex;
    public int getChannelIndex() { return _channelIndex; }
    void setChannelIndex(int value) { _channelIndex = value; }

    private ICEMediaStream _mediaStream;
    public ICEMediaStream getMediaStream() { return _mediaStream; }
    void setMediaStream(ICEMediaStream value) { _mediaStream = value; }

    public ICEPeerSCTPMessageArgs() {
    }
}
