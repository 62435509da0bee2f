package fm.icelink;

/**
 * A create-permission request, with a new transaction id.
 */
class STUNCreatePermissionRequest extends STUNCreatePermissionMessage {

    public STUNCreatePermissionRequest() throws Exception {
        // Each new request draws a fresh random 12-byte transaction id.
        super(STUNMessageType.Request, STUNMessage.generateTransactionId());
    }
}
