/*
 * Describes one STUN response to send through a message broker. The response and its destination
 * are fixed by the constructor, and the TURN relay and three callbacks for completed, failed and
 * succeeded outcomes are optional. Unlike the request arguments, there is no attempt count or
 * attempt limit here, so nothing in this class drives retransmission.
 */
package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;

/**
 * A STUN response to send through a message broker. A turn relay makes the broker wrap it in a
 * TURN send indication to that server.
 */
class ICESendResponseArgs extends Dynamic {

    /**
     * The response and address have private setters and are set only in the constructor, so they
     * cannot change once these arguments exist.
     */
    private STUNMessage _response;
    public STUNMessage getResponse() { return _response; }
    private void setResponse(STUNMessage value) { _response = value; }

    private TransportAddress _address;
    public TransportAddress getAddress() { return _address; }
    private void setAddress(TransportAddress value) { _address = value; }

    /**
     * The only optional routing value, and it is publicly settable after construction.
     */
    private TransportAddress _turnRelay;
    public TransportAddress getTurnRelay() { return _turnRelay; }
    public void setTurnRelay(TransportAddress value) { _turnRelay = value; }

    private SingleAction<ICESendResponseCompleteArgs> _onComplete;
    public SingleAction<ICESendResponseCompleteArgs> getOnComplete() { return _onComplete; }
    public void setOnComplete(SingleAction<ICESendResponseCompleteArgs> value) { _onComplete = value; }

    private SingleAction<ICESendResponseFailureArgs> _onFailure;
    public SingleAction<ICESendResponseFailureArgs> getOnFailure() { return _onFailure; }
    public void setOnFailure(SingleAction<ICESendResponseFailureArgs> value) { _onFailure = value; }

    private SingleAction<ICESendResponseSuccessArgs> _onSuccess;
    public SingleAction<ICESendResponseSuccessArgs> getOnSuccess() { return _onSuccess; }
    public void setOnSuccess(SingleAction<ICESendResponseSuccessArgs> value) { _onSuccess = value; }

    /**
     * Neither argument is checked for null here.
     */
    public ICESendResponseArgs(STUNMessage response, TransportAddress address) {
        setResponse(response);
        setAddress(address);
    }
}
