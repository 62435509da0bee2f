package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;
import fm.IntegerHolder;
import fm.Log;

/**
 * The SCTPCookieReceivedWhileShuttingDown class represents the error cause 
 * code SCTPErrorCauseCode.CookieReceivedWhileShuttingDown.
 */
class SCTPCookieReceivedWhileShuttingDown extends SCTPErrorCause
{
	/**
	 * The SCTPCookieReceivedWhileShuttingDown class represents the error cause
	 * code SCTPErrorCauseCode.CookieReceivedWhileShuttingDown.
	 */
    public SCTPCookieReceivedWhileShuttingDown()
    {
        // The cause code matches SCTPErrorCauseCode._cookieReceivedWhileShuttingDown; getBytes
        // writes whatever value this field holds.
        _causeCode = 10;
    }

    /**
     * Serialize the cause as an array of bytes.
     *
     * @param cause The cause.
     */
    public static byte[] getBytes(SCTPCookieReceivedWhileShuttingDown cause)
    {
        ByteCollection bytes = new ByteCollection();
        bytes.addRange(BitAssistant.getShortBytesFromIntegerNetwork(cause._causeCode));
        // The length is fixed at 4 because this cause carries only the code and length fields, two
        // bytes each.
        bytes.addRange(BitAssistant.getShortBytesFromIntegerNetwork(4));

        // There is no information field in this cause.

        return bytes.toArray();
    }

    /**
     * Serialize the cause as an array of bytes.
     *
     * @return The serialized cause.
     */
    @Override
    public byte[] getBytes()
    {
        return getBytes(this);
    }

    /**
     * Parse an error cause out of a byte array.
     */
    public static SCTPCookieReceivedWhileShuttingDown parseBytes(byte[] value, IntegerHolder offsetPlus)
    {
        Log.debug("SCTP Error: Cookie received while shutting down.");

        // The input bytes are not read; the offset always advances by the fixed 4-byte size of
        // this cause.
        offsetPlus.setValue(4);
        return new SCTPCookieReceivedWhileShuttingDown();
    }
}
