package fm.icelink;

/**
 * A TURN Send indication (RFC 5766 section 10): a client asks the server to relay DATA to XOR-PEER-ADDRESS.
 */
class STUNSendIndication extends STUNMessage {

    public STUNSendIndication() throws Exception {
        // Indications get no response but still carry a fresh transaction id.
        super(STUNMessageType.Indication, STUNMessage.generateTransactionId());
    }
}
