package fm.icelink;

/** @hide 
* Connection bind message.
*/
 abstract class STUNConnectionBindMessage extends STUNMessage {

  /**
  * @hide
  * Creates a connection bind message.
  * @param messageType The message type.
  * @param transactionId The message transaction id.
  */
  public STUNConnectionBindMessage(final STUNMessageType messageType, final byte[] transactionId) throws Exception {
    // The message type and transaction id go unchanged to the base STUN message; this class adds
    // no attributes of its own.
    super(messageType, transactionId);

  }

}
