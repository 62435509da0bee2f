/*
 * Groups the create-permission request and response, so getMethod in STUNMessage encodes both with
 * that method.
 */
package fm.icelink;

/**
 * A create-permission message (RFC 5766 section 9).
 */
abstract class STUNCreatePermissionMessage extends STUNMessage {

    public STUNCreatePermissionMessage(final STUNMessageType messageType, final byte[] transactionId) throws Exception {
        super(messageType, transactionId);
    }
}
