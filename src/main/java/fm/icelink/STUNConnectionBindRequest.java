package fm.icelink;

/** @hide 
* A connection bind request.
*/
 class STUNConnectionBindRequest extends STUNConnectionBindMessage {

  /**
  * @hide
  * Creates a connection bind request.
  */
  public STUNConnectionBindRequest() throws Exception {
    // A request always starts a new transaction, so it takes a freshly generated id instead of one
    // from a caller.
    super(STUNMessageType.Request, STUNMessage.generateTransactionId());

  }

}
