/*
 * Groups the allocate request and response, so getMethod in STUNMessage encodes both with the
 * allocate method.
 */
package fm.icelink;

/**
 * A allocate message (RFC 5766 section 6).
 */
abstract class STUNAllocateMessage extends STUNMessage {

    public STUNAllocateMessage(final STUNMessageType messageType, final byte[] transactionId) throws Exception {
        super(messageType, transactionId);
    }
}
