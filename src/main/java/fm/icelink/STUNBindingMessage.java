/*
 * Groups the binding request and response, so getMethod in STUNMessage encodes both with the
 * binding method.
 */
package fm.icelink;

/**
 * A binding message (RFC 5389).
 */
abstract class STUNBindingMessage extends STUNMessage {

    public STUNBindingMessage(final STUNMessageType messageType, final byte[] transactionId) throws Exception {
        super(messageType, transactionId);
    }
}
