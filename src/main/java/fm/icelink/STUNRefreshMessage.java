/*
 * Groups refresh requests and responses; each subclass picks the message class and transaction id.
 */
package fm.icelink;

/**
 * A refresh message (RFC 5766 section 7).
 */
abstract class STUNRefreshMessage extends STUNMessage {

    public STUNRefreshMessage(final STUNMessageType messageType, final byte[] transactionId) throws Exception {
        super(messageType, transactionId);
    }
}
