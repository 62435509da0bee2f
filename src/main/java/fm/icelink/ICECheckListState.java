package fm.icelink;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * The state of a check list (RFC 5245, 5.7.4).
 */
enum ICECheckListState {
    /**
     * Checks are still running.
     */
    Running(1),

    /**
     * A pair is nominated for each component.
     */
    Completed(2),

    /**
     * A component has no valid pair.
     */
    Failed(3);

    /**
     * The number getByAssignedValue looks up. Each constant needs a distinct one, because a
     * duplicate would overwrite the earlier constant's entry in the lookup map.
     */
    private final int value;

    private ICECheckListState(int value) {
        this.value = value;
    }

    public int getAssignedValue() {
        return value;
    }

    /**
     * Filled once when the class loads and only read after that.
     */
    private static final Map<Integer, ICECheckListState> lookup = new HashMap<Integer, ICECheckListState>();

    static {
        for (ICECheckListState s : EnumSet.allOf(ICECheckListState.class)) {
            // Keyed by assigned value rather than ordinal, so reordering the constants does not
            // change which number maps to which state.
            lookup.put(s.getAssignedValue(), s);
        }
    }

    /**
     * Returns null for a value no constant carries.
     */
    public static ICECheckListState getByAssignedValue(int value) {
        return lookup.get(value);
    }
}
