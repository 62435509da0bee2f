/*
 * Reports a STUN request that drew a valid response. It repeats the request-side fields of the
 * completion and failure arguments and adds the response message, a second address and a
 * discarded-packet count. Every value is filled through package-private setters and exposed
 * through public getters.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * Reported when a valid response to a request arrived.
 */
class ICESendRequestSuccessArgs extends Dynamic {

    private ICEMessageBroker _messageBroker;
    public ICEMessageBroker getMessageBroker() { return _messageBroker; }
    void setMessageBroker(ICEMessageBroker value) { _messageBroker = value; }

    private STUNMessage _request;
    public STUNMessage getRequest() { return _request; }
    void setRequest(STUNMessage value) { _request = value; }

    private TransportAddress _address;
    public TransportAddress getAddress() { return _address; }
    void setAddress(TransportAddress value) { _address = value; }

    private int _attempt;
    public int getAttempt() { return _attempt; }
    void setAttempt(int value) { _attempt = value; }

    private int _maxAttempts;
    public int getMaxAttempts() { return _maxAttempts; }
    void setMaxAttempts(int value) { _maxAttempts = value; }

    private TransportAddress _turnRelay;
    public TransportAddress getTurnRelay() { return _turnRelay; }
    void setTurnRelay(TransportAddress value) { _turnRelay = value; }

    /**
     * Held next to the request, so a handler can inspect both messages from one object.
     */
    private STUNMessage _response;
    public STUNMessage getResponse() { return _response; }
    void setResponse(STUNMessage value) { _response = value; }

    /**
     * Kept apart from address, the destination the request was sent to, so the two can hold
     * different values.
     */
    private TransportAddress _remoteAddress;
    public TransportAddress getRemoteAddress() { return _remoteAddress; }
    void setRemoteAddress(TransportAddress value) { _remoteAddress = value; }

    /**
     * An integer count that has no counterpart in the request arguments and is set only through
     * its package-private setter.
     */
    private int _discardedPacketCount;
    public int getDiscardedPacketCount() { return _discardedPacketCount; }
    void setDiscardedPacketCount(int value) { _discardedPacketCount = value; }

    public ICESendRequestSuccessArgs() {
    }
}
