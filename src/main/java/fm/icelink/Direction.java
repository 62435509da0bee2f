package fm.icelink;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * The direction in which a stream carries media.
 */
public enum Direction {
    /**
     * Sends and receives.
     */
    SendReceive(1),

    /**
     * Sends only.
     */
    SendOnly(2),

    /**
     * Receives only.
     */
    ReceiveOnly(3),

    /**
     * Neither sends nor receives.
     */
    Inactive(4);

    private final int value;

    private Direction(int value) {
        this.value = value;
    }

    /**
     * A fixed number per constant, independent of declaration order; getByAssignedValue maps it
     * back.
     */
    public int getAssignedValue() {
        return value;
    }

    private static final Map<Integer, Direction> lookup = new HashMap<Integer, Direction>();

    static {
        // Filled once when the class loads and only read afterwards.
        for (Direction s : EnumSet.allOf(Direction.class)) {
            lookup.put(s.getAssignedValue(), s);
        }
    }

    /**
     * Returns null for a value no constant carries.
     */
    public static Direction getByAssignedValue(int value) {
        return lookup.get(value);
    }
}
