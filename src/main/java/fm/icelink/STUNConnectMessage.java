/*
 * Groups the connect request and response, so getMethod in STUNMessage encodes both with the
 * connect method.
 */
package fm.icelink;

/**
 * A connect message (RFC 6062 section 4.3).
 */
abstract class STUNConnectMessage extends STUNMessage {

    public STUNConnectMessage(final STUNMessageType messageType, final byte[] transactionId) throws Exception {
        super(messageType, transactionId);
    }
}
