package fm.icelink;

/**
 * A connect request, with a new transaction id.
 */
class STUNConnectRequest extends STUNConnectMessage {

    public STUNConnectRequest() throws Exception {
        // Each new request draws a fresh random 12-byte transaction id.
        super(STUNMessageType.Request, STUNMessage.generateTransactionId());
    }
}
