package fm.icelink;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * The role of an ICE agent (RFC 5245).
 */
enum ICEAgentRole {
    /**
     * The agent that nominates pairs.
     */
    Controlling(1),

    /**
     * The agent that follows the nominations.
     */
    Controlled(2);

    /**
     * The assigned number, not the ordinal, is what getByAssignedValue maps from, so reordering
     * the constants keeps it.
     */
    private final int value;

    private ICEAgentRole(int value) {
        this.value = value;
    }

    public int getAssignedValue() {
        return value;
    }

    /**
     * Filled once in the static initializer and only read afterwards, so lookups need no lock.
     */
    private static final Map<Integer, ICEAgentRole> lookup = new HashMap<Integer, ICEAgentRole>();

    static {
        for (ICEAgentRole s : EnumSet.allOf(ICEAgentRole.class)) {
            lookup.put(s.getAssignedValue(), s);
        }
    }

    /**
     * Returns null for a value no constant carries.
     */
    public static ICEAgentRole getByAssignedValue(int value) {
        // Example: 2 gives Controlled; 0 or 3 give null.
        return lookup.get(value);
    }
}
