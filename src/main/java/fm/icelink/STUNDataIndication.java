package fm.icelink;

/**
 * A TURN Data indication (RFC 5766 section 10): the server relays DATA received from XOR-PEER-ADDRESS.
 */
class STUNDataIndication extends STUNMessage {

    public STUNDataIndication() throws Exception {
        // Indications also get a fresh id; for a parsed one, STUNMessage.create replaces it with
        // the received id.
        super(STUNMessageType.Indication, STUNMessage.generateTransactionId());
    }
}
