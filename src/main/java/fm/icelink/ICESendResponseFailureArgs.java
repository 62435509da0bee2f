/*
 * Describes a STUN response that could not be sent, with the same response, destination and TURN
 * relay fields as the completion arguments plus the exception. Every setter is package-private.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * Reported when a response could not be sent; the exception holds the cause.
 */
class ICESendResponseFailureArgs extends Dynamic {

    private STUNMessage _response;
    public STUNMessage getResponse() { return _response; }
    void setResponse(STUNMessage value) { _response = value; }

    /**
     * This is the response's destination, while any relay server is held separately in turnRelay.
     */
    private TransportAddress _address;
    public TransportAddress getAddress() { return _address; }
    void setAddress(TransportAddress value) { _address = value; }

    private TransportAddress _turnRelay;
    public TransportAddress getTurnRelay() { return _turnRelay; }
    void setTurnRelay(TransportAddress value) { _turnRelay = value; }

    private Exception _exception;
    public Exception getException() { return _exception; }
    void setException(Exception value) { _exception = value; }

    public ICESendResponseFailureArgs() {
    }
}
