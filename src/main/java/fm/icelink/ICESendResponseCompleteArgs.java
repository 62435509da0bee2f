/*
 * Reports the end of sending a STUN response with the same three values ICESendResponseArgs holds:
 * the response, the destination and the TURN relay. There is no exception field, so the outcome
 * must be read from the failure or success arguments.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * Reported when sending a response has ended, after success or failure.
 */
class ICESendResponseCompleteArgs extends Dynamic {

    private STUNMessage _response;
    public STUNMessage getResponse() { return _response; }
    void setResponse(STUNMessage value) { _response = value; }

    private TransportAddress _address;
    public TransportAddress getAddress() { return _address; }
    void setAddress(TransportAddress value) { _address = value; }

    private TransportAddress _turnRelay;
    public TransportAddress getTurnRelay() { return _turnRelay; }
    void setTurnRelay(TransportAddress value) { _turnRelay = value; }

    public ICESendResponseCompleteArgs() {
    }
}
