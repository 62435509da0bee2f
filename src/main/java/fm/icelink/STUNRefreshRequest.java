package fm.icelink;

/**
 * A refresh request, with a new transaction id.
 */
class STUNRefreshRequest extends STUNRefreshMessage {

    public STUNRefreshRequest() throws Exception {
        // Each request gets a fresh id so its response can be matched to it.
        super(STUNMessageType.Request, STUNMessage.generateTransactionId());
    }
}
