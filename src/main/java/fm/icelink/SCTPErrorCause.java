package fm.icelink;

import fm.BitAssistant;
import fm.IntegerHolder;

import java.util.ArrayList;

/**
 * An error cause of an ERROR or ABORT chunk (RFC 4960 3.3.10): cause code, length and
 * cause-specific information. The codes are listed in SCTPErrorCauseCode.
 */
abstract class SCTPErrorCause {

    protected int _causeCode;

    /**
     * The cause as sent, padded to a multiple of 4 bytes.
     */
    public abstract byte[] getBytes();

    /**
     * Reads the causes of an ERROR or ABORT chunk value; causes of codes this endpoint does not
     * know are skipped.
     */
    public static SCTPErrorCause[] parseCauses(byte[] value) throws Exception {
        ArrayList<SCTPErrorCause> causes = new ArrayList<SCTPErrorCause>();
        // Every cause parser gets the same holder. The loop advances by the cause's own length
        // field instead.
        IntegerHolder offsetPlus = new IntegerHolder(0);
        int offset = 0;
        // Fewer than 4 trailing bytes cannot start a cause and are ignored.
        while (offset + 4 <= value.length) {
            int code = BitAssistant.toIntegerFromShortNetwork(value, offset);
            int length = BitAssistant.toIntegerFromShortNetwork(value, offset + 2);
            // A length under 4 would never advance the offset, and a length past the end would
            // read outside the value.
            if (length < 4 || offset + length > value.length) {
                throw new Exception("SCTP: malformed error cause.");
            }
            byte[] cause = BitAssistant.subArray(value, offset, length);
            // Unknown codes add nothing to the result but are still stepped over.
            if (code == SCTPErrorCauseCode._staleCookieError) {
                causes.add(SCTPStaleCookieError.parseBytes(cause, offsetPlus));
            } else if (code == SCTPErrorCauseCode._unrecognizedChunkType) {
                causes.add(SCTPUnrecognizedChunkType.parseBytes(cause, offsetPlus));
            } else if (code == SCTPErrorCauseCode._unrecognizedParameters) {
                causes.add(SCTPUnrecognizedParameters.parseBytes(cause, offsetPlus));
            } else if (code == SCTPErrorCauseCode._cookieReceivedWhileShuttingDown) {
                causes.add(SCTPCookieReceivedWhileShuttingDown.parseBytes(cause, offsetPlus));
            }
            // Moves to the next 4-byte boundary, so a cause of length 6 advances 8. An unpadded
            // last cause overshoots the end and ends the loop.
            offset += (length + 3) & ~3;
        }
        return causes.toArray(new SCTPErrorCause[0]);
    }
}
