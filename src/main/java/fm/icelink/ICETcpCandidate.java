package fm.icelink;

/**
 * Base of the TCP candidates. A host candidate creates the message broker over its connection; a
 * relayed candidate built on it takes the same broker.
 */
abstract class ICETcpCandidate extends ICECandidate {

    /**
     * Null until set from inside this package, since no constructor takes a broker and the setter
     * is package-private.
     */
    private ICETcpMessageBroker _messageBroker;
    ICETcpMessageBroker getMessageBroker() { return _messageBroker; }
    void setMessageBroker(ICETcpMessageBroker value) { _messageBroker = value; }

    public ICETcpCandidate(String ipAddress, int port, int componentId, String sdpMediaType, int mediaStreamIndex) {
        super(ipAddress, port, componentId, sdpMediaType, mediaStreamIndex);
    }

}
