/*
 * Describes a failed STUN request using the same request-side fields as the completion arguments,
 * plus the exception. Every setter is package-private, so only code in the package fills these
 * values and handlers read them through the public getters.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * Reported when a request failed: it could not be sent, timed out, or drew an error or invalid
 * response.
 */
class ICESendRequestFailureArgs extends Dynamic {

    private ICEMessageBroker _messageBroker;
    public ICEMessageBroker getMessageBroker() { return _messageBroker; }
    void setMessageBroker(ICEMessageBroker value) { _messageBroker = value; }

    private STUNMessage _request;
    public STUNMessage getRequest() { return _request; }
    void setRequest(STUNMessage value) { _request = value; }

    private TransportAddress _address;
    public TransportAddress getAddress() { return _address; }
    void setAddress(TransportAddress value) { _address = value; }

    /**
     * With attempts counted from 0 as in ICESendRequestArgs, a value of 3 means the first send
     * plus three retransmissions, four transmissions in all.
     */
    private int _attempt;
    public int getAttempt() { return _attempt; }
    void setAttempt(int value) { _attempt = value; }

    /**
     * A value of 0 means no limit was set, so the attempt count alone shows how far retransmission
     * went.
     */
    private int _maxAttempts;
    public int getMaxAttempts() { return _maxAttempts; }
    void setMaxAttempts(int value) { _maxAttempts = value; }

    private TransportAddress _turnRelay;
    public TransportAddress getTurnRelay() { return _turnRelay; }
    void setTurnRelay(TransportAddress value) { _turnRelay = value; }

    private Exception _exception;
    public Exception getException() { return _exception; }
    void setException(Exception value) { _exception = value; }

    private boolean _stopped;
    void setStopped(boolean value) { _stopped = value; }

    public ICESendRequestFailureArgs() {
    }
}
