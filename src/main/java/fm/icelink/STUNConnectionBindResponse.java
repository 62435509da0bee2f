package fm.icelink;

/** @hide 
* A connection bind response.
*/
 class STUNConnectionBindResponse extends STUNConnectionBindMessage {

  /**
  * @hide
  * Creates a connection bind response.
  * @param transactionId The message transaction id.
  * @param success Whether the response is a success response.
  */
  public STUNConnectionBindResponse(final byte[] transactionId, final boolean success) throws Exception {
    // A response echoes the request's transaction id so the sender can match it; the flag picks
    // success or error type only.
    super(success ? STUNMessageType.SuccessResponse : STUNMessageType.ErrorResponse, transactionId);

  }

}
