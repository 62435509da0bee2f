package fm.icelink;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * The result of comparing two values.
 */
public enum CompareResult {
    /**
     * The first value comes first.
     */
    Negative(1),

    /**
     * The values are equal.
     */
    Zero(2),

    /**
     * The second value comes first.
     */
    Positive(3);

    /**
     * Values are 1 to 3, not the -1, 0 and 1 of compareTo. Map explicitly rather than passing an
     * assigned value as a comparison result.
     */
    private final int value;

    private CompareResult(int value) {
        this.value = value;
    }

    public int getAssignedValue() {
        return value;
    }

    /**
     * Filled once in the static block; any value other than 1, 2 or 3 gives null.
     */
    private static final Map<Integer, CompareResult> lookup = new HashMap<Integer, CompareResult>();

    static {
        for (CompareResult s : EnumSet.allOf(CompareResult.class)) {
            lookup.put(s.getAssignedValue(), s);
        }
    }

    /**
     * Returns null for a value no constant carries.
     */
    public static CompareResult getByAssignedValue(int value) {
        return lookup.get(value);
    }
}
