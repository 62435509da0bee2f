package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;

/**
 * A STUN request to send through a message broker, with its retransmission count and callbacks.
 * attempt counts from 0 and grows by one on each retransmission; maxAttempts 0 means no limit.
 * A turn relay makes the broker wrap the request in a TURN send indication to that server.
 */
class ICESendRequestArgs extends Dynamic {

    private STUNMessage _request;
    public STUNMessage getRequest() { return _request; }
    private void setRequest(STUNMessage value) { _request = value; }

    private TransportAddress _address;
    public TransportAddress getAddress() { return _address; }
    private void setAddress(TransportAddress value) { _address = value; }

    private int _attempt;
    public int getAttempt() { return _attempt; }
    /**
     * Public so the broker can raise it by one on each retransmission.
     */
    public void setAttempt(int value) { _attempt = value; }

    private int _maxAttempts;
    public int getMaxAttempts() { return _maxAttempts; }
    /**
     * 0 means no limit: retransmission then ends only on a response or a cancel.
     */
    public void setMaxAttempts(int value) { _maxAttempts = value; }

    private TransportAddress _turnRelay;
    public TransportAddress getTurnRelay() { return _turnRelay; }
    /**
     * Null sends the request straight to the address, with no send indication.
     */
    public void setTurnRelay(TransportAddress value) { _turnRelay = value; }

    /**
     * Called before every transmission, retransmissions included. Its cancel flag stops the
     * request.
     */
    private SingleAction<ICESendRequestBeforeSendArgs> _onBeforeSend;
    public SingleAction<ICESendRequestBeforeSendArgs> getOnBeforeSend() { return _onBeforeSend; }
    public void setOnBeforeSend(SingleAction<ICESendRequestBeforeSendArgs> value) { _onBeforeSend = value; }

    private SingleAction<ICESendRequestCompleteArgs> _onComplete;
    public SingleAction<ICESendRequestCompleteArgs> getOnComplete() { return _onComplete; }
    public void setOnComplete(SingleAction<ICESendRequestCompleteArgs> value) { _onComplete = value; }

    private SingleAction<ICESendRequestFailureArgs> _onFailure;
    public SingleAction<ICESendRequestFailureArgs> getOnFailure() { return _onFailure; }
    public void setOnFailure(SingleAction<ICESendRequestFailureArgs> value) { _onFailure = value; }

    private SingleAction<ICESendRequestSuccessArgs> _onSuccess;
    public SingleAction<ICESendRequestSuccessArgs> getOnSuccess() { return _onSuccess; }
    public void setOnSuccess(SingleAction<ICESendRequestSuccessArgs> value) { _onSuccess = value; }

    /**
     * Request and address are fixed. Attempt starts at 0, and maxAttempts at 0, which means no
     * limit, until they are set.
     */
    public ICESendRequestArgs(STUNMessage request, TransportAddress address) {
        setRequest(request);
        setAddress(address);
    }
}
