package fm.icelink;

/**
 * A refresh success or error response.
 */
class STUNRefreshResponse extends STUNRefreshMessage {

    /**
     * @param transactionId The transaction id of the request answered.
     */
    public STUNRefreshResponse(final byte[] transactionId, final boolean success) throws Exception {
        // The request's transaction id is reused so the client can match this response to its
        // request.
        super(success ? STUNMessageType.SuccessResponse : STUNMessageType.ErrorResponse, transactionId);
    }
}
