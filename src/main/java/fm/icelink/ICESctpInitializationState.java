/*
 * Four SCTP initialization states, each with a fixed integer from 1 to 4. The static map is filled
 * once when the class loads, so getByAssignedValue returns the matching state, or null for any
 * integer outside 1 to 4.
 */
package fm.icelink;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

enum ICESctpInitializationState {
    Inactive(1),
    Running(2),
    Failed(3),
    Finished(4);

    private final int value;
    private static final Map<Integer, ICESctpInitializationState> lookup = new HashMap<Integer, ICESctpInitializationState>();
    static {
        for (ICESctpInitializationState s : EnumSet.allOf(ICESctpInitializationState.class)) {
            lookup.put(s.getAssignedValue(), s);
        }
    }

    private ICESctpInitializationState(int value) { this.value = value; }

    public int getAssignedValue() { return value; }

    public static ICESctpInitializationState getByAssignedValue(int value) {
        return lookup.get(value);
    }
}
