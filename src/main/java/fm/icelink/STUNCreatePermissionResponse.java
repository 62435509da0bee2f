package fm.icelink;

/**
 * A create-permission success or error response.
 */
class STUNCreatePermissionResponse extends STUNCreatePermissionMessage {

    /**
     * @param transactionId The transaction id of the request answered.
     */
    public STUNCreatePermissionResponse(final byte[] transactionId, final boolean success) throws Exception {
        // The id must be the request's 12 bytes; a response is success or error, never an
        // indication, as STUNMessage.create shows.
        super(success ? STUNMessageType.SuccessResponse : STUNMessageType.ErrorResponse, transactionId);
    }
}
