package fm.icelink;

/**
 * A binding request, with a new transaction id.
 */
class STUNBindingRequest extends STUNBindingMessage {

    public STUNBindingRequest() throws Exception {
        // Each new request draws a fresh random 12-byte transaction id.
        super(STUNMessageType.Request, STUNMessage.generateTransactionId());
    }
}
