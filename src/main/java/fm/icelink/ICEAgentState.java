package fm.icelink;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * The state of an ICE agent.
 */
enum ICEAgentState {
    /**
     * Not started.
     */
    Inactive(1),

    /**
     * Checks are running.
     */
    Running(2),

    /**
     * A pair is valid for every component and nomination is in progress.
     */
    Completing(3),

    /**
     * A pair is nominated for every component.
     */
    Completed(4),

    /**
     * The checks failed.
     */
    Failed(5);

    /**
     * The assigned number, not the ordinal, is what getByAssignedValue maps from, so reordering
     * the constants keeps it.
     */
    private final int value;

    private ICEAgentState(int value) {
        this.value = value;
    }

    public int getAssignedValue() {
        return value;
    }

    /**
     * Filled once in the static initializer and only read afterwards, so lookups need no lock.
     */
    private static final Map<Integer, ICEAgentState> lookup = new HashMap<Integer, ICEAgentState>();

    static {
        for (ICEAgentState s : EnumSet.allOf(ICEAgentState.class)) {
            lookup.put(s.getAssignedValue(), s);
        }
    }

    /**
     * Returns null for a value no constant carries.
     */
    public static ICEAgentState getByAssignedValue(int value) {
        // Valid values run from 1 to 5; 0 or 6 give null.
        return lookup.get(value);
    }
}
