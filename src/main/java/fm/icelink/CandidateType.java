package fm.icelink;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * The kinds of candidate a link may gather.
 */
public enum CandidateType {
    /**
     * A host candidate, on a local address.
     */
    Private(1),

    /**
     * A server-reflexive candidate, the address a STUN server sees.
     */
    Public(2),

    /**
     * A relayed candidate, on a TURN server.
     */
    Relay(3);

    private final int value;

    /**
     * Keep the assigned values unique, or a later constant would overwrite an earlier one in
     * lookup.
     */
    private CandidateType(int value) {
        this.value = value;
    }

    public int getAssignedValue() {
        return value;
    }

    /**
     * Filled once in the static block. Only 1, 2 and 3 map to constants; 0 or any other value
     * gives null.
     */
    private static final Map<Integer, CandidateType> lookup = new HashMap<Integer, CandidateType>();

    static {
        for (CandidateType s : EnumSet.allOf(CandidateType.class)) {
            lookup.put(s.getAssignedValue(), s);
        }
    }

    /**
     * Returns null for a value no constant carries.
     */
    public static CandidateType getByAssignedValue(int value) {
        return lookup.get(value);
    }
}
