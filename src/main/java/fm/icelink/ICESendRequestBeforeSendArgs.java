/*
 * Exposes one pending transmission of a STUN request to a handler: the broker, the request, the
 * destination, the attempt number and the TURN relay, plus a cancel flag. Every setter is
 * package-private, so handlers outside the package can read these values but not change them.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * Raised before each transmission of a request; setting cancel stops it without failure or
 * complete callbacks.
 */
class ICESendRequestBeforeSendArgs extends Dynamic {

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
     * With attempts counted from 0 as in ICESendRequestArgs, a value of 0 marks the first send and
     * 2 marks the second retransmission.
     */
    private int _attempt;
    public int getAttempt() { return _attempt; }
    void setAttempt(int value) { _attempt = value; }

    private TransportAddress _turnRelay;
    public TransportAddress getTurnRelay() { return _turnRelay; }
    void setTurnRelay(TransportAddress value) { _turnRelay = value; }

    /**
     * Starts false, and only code in the package can set it.
     */
    private boolean _cancel;
    public boolean getCancel() { return _cancel; }
    void setCancel(boolean value) { _cancel = value; }

    public ICESendRequestBeforeSendArgs() {
    }
}
