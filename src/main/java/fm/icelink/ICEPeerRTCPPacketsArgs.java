/*
 * Bundles one batch of RTCP packets with the local candidate, remote address and media stream it
 * belongs to, so the batch can be handled later with the same context.
 */
package fm.icelink;

/**
 * RTCP packets from the peer held back until the agent is up.
 */
class ICEPeerRTCPPacketsArgs {

    /**
     * The whole batch is kept as one array reference, and its entries are not copied here.
     */
    private RTCPPacket[] _packets;
    public RTCPPacket[] getPackets() { return _packets; }
    void setPackets(RTCPPacket[] value) { _packets = value; }

    private ICECandidate _localCandidate;
    public ICECandidate getLocalCandidate() { return _localCandidate; }
    void setLocalCandidate(ICECandidate value) { _localCandidate = value; }

    private TransportAddress _remoteAddress;
    public TransportAddress getRemoteAddress() { return _remoteAddress; }
    void setRemoteAddress(TransportAddress value) { _remoteAddress = value; }

    private ICEMediaStream _mediaStream;
    public ICEMediaStream getMediaStream() { return _mediaStream; }
    void setMediaStream(ICEMediaStream value) { _mediaStream = value; }

    public ICEPeerRTCPPacketsArgs() {
    }
}
