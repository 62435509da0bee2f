package fm.icelink;

/**
 * A allocate request, with a new transaction id.
 */
class STUNAllocateRequest extends STUNAllocateMessage {

    public STUNAllocateRequest() throws Exception {
        // Each new request draws a fresh random 12-byte transaction id.
        super(STUNMessageType.Request, STUNMessage.generateTransactionId());
    }
}
