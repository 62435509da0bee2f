package fm.icelink;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * The state of a candidate pair (RFC 5245, 5.7.4).
 */
enum ICECandidatePairState {
    /**
     * Waits for another check to finish.
     */
    Frozen(1),

    /**
     * Ready to be checked.
     */
    Waiting(2),

    /**
     * A check is in flight.
     */
    InProgress(3),

    /**
     * The check succeeded.
     */
    Succeeded(4),

    /**
     * The check failed.
     */
    Failed(5);

    /**
     * The assigned number, not the ordinal, is what getByAssignedValue maps from, so reordering
     * the constants keeps it.
     */
    private final int value;

    private ICECandidatePairState(int value) {
        this.value = value;
    }

    public int getAssignedValue() {
        return value;
    }

    /**
     * Filled once in the static initializer and only read afterwards, so lookups need no lock.
     */
    private static final Map<Integer, ICECandidatePairState> lookup = new HashMap<Integer, ICECandidatePairState>();

    static {
        for (ICECandidatePairState s : EnumSet.allOf(ICECandidatePairState.class)) {
            lookup.put(s.getAssignedValue(), s);
        }
    }

    /**
     * Returns null for a value no constant carries.
     */
    public static ICECandidatePairState getByAssignedValue(int value) {
        // Valid values run from 1 to 5; 0 or 6 give null.
        return lookup.get(value);
    }
}
