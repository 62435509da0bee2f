/*
 * Bundles a single RTP packet with the local candidate, remote address, media format and media
 * stream it belongs to, so the packet can be processed later with the same context. Each value is
 * set through a package-private setter.
 */
package fm.icelink;

/**
 * An RTP packet from the peer held back until the agent is up.
 */
class ICEPeerRTPPacketArgs {

    private RTPPacket _packet;
    public RTPPacket getPacket() { return _packet; }
    void setPacket(RTPPacket value) { _packet = value; }

    private ICECandidate _localCandidate;
    public ICECandidate getLocalCandidate() { return _localCandidate; }
    void setLocalCandidate(ICECandidate value) { _localCandidate = value; }

    private TransportAddress _remoteAddress;
    public TransportAddress getRemoteAddress() { return _remoteAddress; }
    void setRemoteAddress(TransportAddress value) { _remoteAddress = value; }

    /**
     * Unlike the RTCP arguments, which hold a batch and no format, a single RTP packet here also
     * carries its payload format.
     */
    private ICEMediaFormat _mediaFormat;
    public ICEMediaFormat getMediaFormat() { return _mediaFormat; }
    void setMediaFormat(ICEMediaFormat value) { _mediaFormat = value; }

    private ICEMediaStream _mediaStream;
    public ICEMediaStream getMediaStream() { return _mediaStream; }
    void setMediaStream(ICEMediaStream value) { _mediaStream = value; }

    public ICEPeerRTPPacketArgs() {
    }
}
