package fm.icelink;

/**
 * A allocate success or error response.
 */
class STUNAllocateResponse extends STUNAllocateMessage {

    /**
     * @param transactionId The transaction id of the request answered.
     */
    public STUNAllocateResponse(final byte[] transactionId, final boolean success) throws Exception {
        // The id must be the request's 12 bytes; a response is success or error, never an
        // indication.
        super(success ? STUNMessageType.SuccessResponse : STUNMessageType.ErrorResponse, transactionId);
    }
}
