package fm.icelink;

import fm.BitAssistant;
import fm.LongExtensions;

/**
 * A PRIORITY attribute (RFC 5245 section 19.1): the priority a peer reflexive candidate learned
 * from this check would get, 32 bits unsigned.
 */
class STUNPriorityAttribute extends STUNAttribute {

    public static STUNPriorityAttribute fromValueBytes(final byte[] valueBytes) {
        // Read from four network-order bytes into a long, so values of 2^31 and above stay
        // positive.
        return new STUNPriorityAttribute(BitAssistant.toLongFromIntegerNetwork(valueBytes, 0));
    }

    private long _priority;

    public long getPriority() {
        return _priority;
    }

    byte[] getValueBytes() {
        // Only the low 32 bits of the long are written.
        return BitAssistant.getIntegerBytesFromLongNetwork(_priority);
    }

    public STUNPriorityAttribute(final long priority) {
        _priority = priority;
    }

    public String toString() {
        return fm.StringExtensions.format("PRIORITY {0}", LongExtensions.toString(getPriority()));
    }
}
