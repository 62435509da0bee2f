package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;
import fm.IntegerHolder;
import fm.NullableLong;

/**
 * Stale Cookie Error (RFC 4960 3.3.10.3, cause 3): the Measure of Staleness, in microseconds,
 * by which the cookie had expired.
 */
class SCTPStaleCookieError extends SCTPErrorCause {

    private long _staleness;

    /**
     * @param expiry the cookie's expiry time less the current time, in milliseconds (negative for
     * a stale cookie, as ICESctpManager computes it); none writes 0
     */
    public SCTPStaleCookieError(NullableLong expiry) {
        _causeCode = SCTPErrorCauseCode._staleCookieError;
        // The absolute value turns a negative expiry into a positive staleness, and times 1000
        // turns milliseconds into microseconds: 250 ms late writes 250000.
        _staleness = expiry.getHasValue() ? Math.abs(expiry.getValue()) * 1000 : 0;
    }

    @Override
    public byte[] getBytes() {
        ByteCollection bytes = new ByteCollection();
        bytes.addRange(BitAssistant.getShortBytesFromIntegerNetwork(_causeCode));
        // The cause length is always 8: the 4-byte cause header plus the 4-byte staleness.
        bytes.addRange(BitAssistant.getShortBytesFromIntegerNetwork(8));
        bytes.addRange(BitAssistant.getIntegerBytesFromLongNetwork(_staleness));
        return bytes.toArray();
    }

    public static SCTPStaleCookieError parseBytes(byte[] value, IntegerHolder offsetPlus) throws Exception {
        if (value.length < 8) {
            throw new Exception("SCTP: Stale Cookie Error too short.");
        }
        offsetPlus.setValue(8);
        // Built with no expiry, then given the staleness as sent, which is already in
        // microseconds.
        SCTPStaleCookieError cause = new SCTPStaleCookieError(new NullableLong());
        cause._staleness = BitAssistant.toLongFromIntegerNetwork(value, 4);
        return cause;
    }
}
