package fm.icelink;

/**
 * Base of the UDP candidates. A host candidate creates the message broker over its socket; the
 * reflexive and relayed candidates built on it take the same broker, so every UDP candidate sends
 * and receives through its host's socket.
 */
abstract class ICEUdpCandidate extends ICECandidate {

    /**
     * Null until set from inside this package. No constructor takes a broker, and the setter is
     * package-private, so it is never set on creation.
     */
    private ICEUdpMessageBroker _messageBroker;
    ICEUdpMessageBroker getMessageBroker() { return _messageBroker; }
    void setMessageBroker(ICEUdpMessageBroker value) { _messageBroker = value; }

    public ICEUdpCandidate(String ipAddress, int port, int componentId, String sdpMediaType, int mediaStreamIndex) {
        super(ipAddress, port, componentId, sdpMediaType, mediaStreamIndex);
    }

}
